/*
 * Holds one review-picture entry with its author, place, text, an int score and a single picture
 * string, rather than Comment's picture list.
 */
package net.taldatec.wet.zenitour.bean;

/**
 * 点评
 */
public class CommentPic extends BaseBean {

	public String content;
	public CommentUser user;
	public String address;

	public int score; // 评分

	public String picture; // 图片

	public String addDateTime; // 添加时间

	public static class CommentUser extends BaseBean {
		public String _id;
		public String headPic;
		public String nickName;
	}
}
