/*
 * Holds one review with its author, score, pictures and nested answer and reply lists. Both user
 * and commentUserId use the nested CommentUser shape of id, avatar and nickname.
 */
package net.taldatec.wet.zenitour.bean;

import java.util.List;

/**
 * 点评
 */
public class Comment extends BaseBean {

	public String _id;
	public CommentUser user;
	public String comment; // 评论
	public String address; // 地点
	public String content; // 内容

	/**
	 * A double here, while CommentPic keeps its score as an int.
	 */
	public double score; // 评分

	public List<String> picture; // 图片列表

	public List<Answer> answer; // 问答
	public List<Answer> reply; // 回复

	public CommentUser commentUserId;
	public String commentDateTime; // 提问时间
	public String addDateTime; // 添加时间

	public static class CommentUser extends BaseBean {
		public String _id;
		public String headPic;
		public String nickName;
	}
}
