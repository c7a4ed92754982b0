package net.taldatec.wet.zenitour.bean;

public class Answer extends BaseBean {

	public String _id;

	public String content; // 问题
	public String actionCommentId; // 所属点评
	public AnswerUser user; // 提问人
	public String addDateTime; // 添加时间

	// 回复
	public String reply; // 回复内容
	public AnswerUser replyUserId; // 回复人
	public String replyDateTime; // 回复时间

	public String status; // 状态

	/**
	 * 回复者
	 */
	public static class AnswerUser extends BaseBean {
		public String _id;
		public String headPic;
		public String nickName;
	}

}
