package net.taldatec.wet.zenitour.bean;

import java.util.List;

/**
 * 用户
 */
public class User extends BaseBean {
	public String _id;
	public String account; // 账号
	public String addDate;//添加日期
	public String addDateTime; // 添加日期
	public String birthday;
	/**腾讯签名*/
	public String usersig;
	/**极光推送标识*/
	public String notificationId;
	public List<Child> child;
	public String deviceId;
	
	/**主账户与机构人员标签*/
	public FamilyTagBean familyTag;
	
	public String gender;//性别 male(1); female(2)

	public String headPic;//头像路径

	
	/**机构主键*/
	public InstitutionIdBean institutionId;
	public int newPhotoAlbum;     //是否拥有新活动相册 0无新图集  1有新图集
	public int institutionManager;//是否为经营机构管理人员1-是0-不是
	
	public String mobile; // 手机号

	public String name;

	public String nickName; // 昵称

	public String token;

	public String remark;//用户备注

	public int status;
	
	public int isFamilyManager;//是否是家庭管理员1-是0-不是
	
	public int isManager;//是否是经营机构管理员1-是0-不是
	
	public static class FamilyTagBean extends BaseBean{
		public String _id;
		public String name;
	}
	/**
	 * 机构人员
	 */
	public static class InstitutionIdBean extends BaseBean{
		/**机构名称*/
		public String name;
		/**机构主键*/
		public String _id;
	}
	
	public int __v;
}
