/*
 * Holds one sign-in record: the person, the child and the family tag it belongs to, its group,
 * review status, period type and the year, quarter, month and day it falls in. Per-entry begin and
 * end times are held in the signDetail list.
 */
package net.taldatec.wet.zenitour.bean;

import java.util.List;

public class SignBean extends BaseBean {

	public String _id;
	public String addDate;
	public String addDateTime;
	public FamilyTag familyTag;//家庭标签
	public AttendUserBean attendUser;
	public ChildBean child;
	public String groupId;
	public String groupName;
	public List<SignDetail> signDetail;
	
	
	
	/**
	 * These top-level begin and end times sit beside signDetail, whose entries carry their own
	 * begin and end pairs.
	 */
	public String signBeginDate;
	public String signEndDate;
	public String description;
	
	/**
	 * 0-待审核 1-审核通过 -1-审核不通过
	 */
	public int status;
	
	/**签到类型，0-年1-季度 2-月3-日*/
	public String type;
	
	public int __v;
	/**参与签到时间年月日*/
	public int year;
	public int quarter;
	public int month;
	public int date;
	
	public static class FamilyTag extends BaseBean{
		public String _id;
		public String name;
	}
	
	public static class AttendUserBean extends BaseBean{
		public String _id;
		public String nickName;
		public String headPic;
		public String mobile;
	}
	
	public static class ChildBean extends BaseBean{
		public String _id;
		public String name;
	}
	
	public static class SignDetail extends BaseBean{
		public String signBeginDate;
		public String signEndDate;
	}
}
