package net.taldatec.wet.zenitour.bean;

import java.util.List;

/**
 * 相册
 */
public class PhotoAlbum extends BaseBean {
	public int __v;
	public String _id;
	/**图片路径*/
	public String image;
	/**文本*/
	public String text;
	/**位置*/
	public String location;
	/**图片地址*/
	public String path;
	/**视频地址*/
	public String videoUrl;
	/**类型  0 文本1图片2视频*/
	public int type;
	/**状态*/
	public int status; 
	/**用户*/
	public List<BestUser> bestUser;
	/**点赞数量*/
	public int bestCount;
	/**评论数量*/
	public int commentCount;
	/**图集主键*/
	public String photoAlbumId;
	/**视频*/
	public Video video;
	
	public String addDate;
	
	public String addDateTime;
	
	public static class BestUser extends BaseBean{
		/**点赞主键*/
		public String _id;
		/**头像*/
		public String headPic;
	}
	
	public static class Video extends BaseBean{
		/**标清视频*/
		public String oldVideo;
		/**高清视频*/
		public String newVideo;
	}
}
