package net.taldatec.wet.zenitour.bean;

import java.util.List;

/**
 * 空间
 */
public class Space extends BaseBean {
	
	public String _id;
	/**用户组*/
	public List<?> userGroup;
	/**用户名称*/
	public String userName;
	/**头像路径*/
	public String headPic;
	/**人员主键*/
	public User userId;
	/**图集*/
	public List<PhotoAlbum> photoAlbum;
	/**阅读数量*/
	public int readCount;
	/**是否公开*/
	public int isPublic;
	/**类型　０空间１图集*/
	public int photoType;
	/**标题*/
	public String title;
	/**地址*/
	public String location;
	/**状态*/
	public int status;
	/**机构主键*/
	public InstitutionId institutionId;
	/**类型 0 图像，1 视频*/
	public int isVideo;
	
	/**添加时间*/
	public String addDate;
	
	/**添加日期字符串*/
	public String addDateTime;
	
	public int __v;
	
	public static class InstitutionId extends BaseBean{
		/**机构主键*/
		public String _id;
		/**水印*/
		public String watermark;
		/**机构名称*/
		public String name;
	}
}
