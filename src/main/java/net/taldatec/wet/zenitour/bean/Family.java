/*
 * Holds one family membership record: the family tag, the member's profile, how the member joined,
 * the family code, the manager flag and the family status.
 */
package net.taldatec.wet.zenitour.bean;

/**
 * 家庭
 */
public class Family extends BaseBean{
	public String _id;
	public FamilyTagBean familyTag;
	public MemberBean member;
	// 标签
	public static class FamilyTagBean extends BaseBean{
		public String _id;
		public String name;
	}
	
	// 成员
	public static class MemberBean extends BaseBean{
		public String _id;
		public String nickName;//昵称
		public String headPic;
		public String mobile; // 手机号
	}
	
	/**
	 * The join source is held as a String, so its codes arrive as text such as "0" and must be
	 * compared as strings.
	 */
	public String creator;//0-系统初始化家庭1-用户邀请2-用户家族码入群
	public String familyCode;//家族码
	public int isManager;//是否是管理员1-是0-不是
	public String addDate;//添加时间
	public String addDateTime;//添加时间
	public int status;//家庭状态
	public int __v;
}
