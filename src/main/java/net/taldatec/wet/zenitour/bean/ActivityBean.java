/*
 * Holds one activity as plain public fields, with nested beans for its products, managers,
 * institution and map position, all extending BaseBean. Two helpers build display text from these
 * fields. getAddressStr joins the location parts. getAgeStr looks up the activity type's name in
 * CommonData's activity type list and appends the age range.
 */
package net.taldatec.wet.zenitour.bean;

import android.text.TextUtils;

import java.util.List;

import net.taldatec.wet.zenitour.common.CommonData;

public class ActivityBean extends BaseBean {

	public int __v;

	public String _id;

	public List<String> actionTime;

	public String activityPreferential; // 活动优惠和惯例

	public String address;

	public String addDate;

	public String addDateTime;

	public InstitutionIdBean institutionId;

	public String name;

	public String phone;

	public String province;

	public String city;

	public String country;

	public String productPrice;// 产品价格

	/**
	 * Age bounds that getAgeStr prints as minRange-maxRange, in that order and without adjusting
	 * either value.
	 */
	public int maxRange;
	public int minRange;

	public int type; // 活动类型
	public int status; // 活动状态
	public String beginDate; // （报名）开始时间
	public String endDate; // （报名）结束时间

	public int isConcern;
	public int isGroup; // 是否是活动团队

	public List<ProductBean> product;

	public int timeType;

	public List<?> concernPepole;

	public List<?> subject;

	public List<CommentPic> commentPic;

	public List<ManagerBean> signManager;

	public ManagerBean manager;

	/**
	 * 申请表下载路径
	 */
	public String applyForm;
	/**
	 * 报名条件
	 */
	public String conditions;
	/**
	 * 费用说明
	 */
	public String costStatement;
	/**
	 * 费用收取方式
	 */
	public String costType;
	/**
	 * 国内国外判断
	 */
	public int isChina;

	/**
	 * 经营机构须知
	 */
	public String notice;
	/**
	 * 活动日程
	 */
	public String schedule;

	/**
	 * 活动介绍
	 */
	public String introduction;

	/**
	 * 广告图片
	 */
	public List<String> headPic;

	public PositionBean position;

	/**
	 * 获取地址Str，跳过“其他”“其它”
	 */
	public String getAddressStr() {
		// Concatenates country, province, city and address in that order with no separator. It
		// skips any part that is null, empty, 其他 or 其它. If every part is skipped, the result is an
		// empty string.
		String addressStr = "";
		if (!TextUtils.isEmpty(country) && !"其他".equals(country) && !"其它".equals(country)) {
			addressStr += country;
		}
		if (!TextUtils.isEmpty(province) && !"其他".equals(province) && !"其它".equals(province)) {
			addressStr += province;
		}
		if (!TextUtils.isEmpty(city) && !"其他".equals(city) && !"其它".equals(city)) {
			addressStr += city;
		}
		if (!TextUtils.isEmpty(address) && !"其他".equals(address) && !"其它".equals(address)) {
			addressStr += address;
		}
		return addressStr;
	}

	/**
	 * 获取类型和年龄Str
	 */
	public String getAgeStr() {
		String ageStr = "";
		for (SimpleBean item : CommonData.getActivityTypeList()) {
			// type is compared as a decimal string against each SimpleBean id, so type 2 matches
			// id "2" but not "02". The first match wins, and with no match no name is added.
			if (("" + type).equals(item.id)) {
				ageStr += item.name;
				break;
			}
		}
		// The range is always appended, even when no type matched. For example, minRange 3 and
		// maxRange 12 add "(3-12岁)" after the type name.
		ageStr += "(" + minRange + "-" + maxRange + "岁)";
		return ageStr;
	}

	/**
	 * 活动经纬度
	 */
	public static class PositionBean extends BaseBean {
		public double latitude;
		public double longitude;
	}

	/**
	 * 活动产品
	 */
	public static class ProductBean extends BaseBean {
		public String _id;
		/**
		 * 金额
		 */
		public String activityCost;
		/**
		 * 金额类型
		 */
		public String costType;
		/**
		 * 保证金
		 */
		public String earnestCost;
		/**
		 * 附加说明
		 */
		public String note;
		/**
		 * 最小年龄
		 */
		public String minRange;
		/**
		 * 最大年龄
		 */
		public String maxRange;
		/**
		 * 产品参数
		 */
		public String explain;
		/**
		 * 最小成团
		 */
		public int minBuyNum;
		/**
		 * 最大人数
		 */
		public int maxBuyer;

		/**
		 * 状态
		 */
		public int status;
		/**
		 * 剩余数量
		 */
		public int surplusNum;

		/**
		 * Kept as a String here, while Order.ProductBean declares unitPrice as an int, so the two
		 * are not interchangeable.
		 */
		public String unitPrice;
	}

	/**
	 * 用户信息
	 */
	public static class ManagerBean extends BaseBean {
		public String _id;
		public String headPic;
		public String nickName;
		public String name;
		public String account;
	}

	/**
	 * 经营机构信息
	 */
	public static class InstitutionIdBean extends BaseBean {
		public String _id;
		public String name;
		public String address;
		public String logo;
	}

}
