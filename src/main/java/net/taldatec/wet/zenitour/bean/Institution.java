/*
 * Holds one institution record as public fields and builds two display strings from them.
 * getAddressStr joins country, province, city and address, leaving out empty parts and the
 * placeholders "其他" and "其它". getAgeStr maps each id in type to a name from CommonData's school
 * type list and appends the age range.
 */
package net.taldatec.wet.zenitour.bean;

import android.text.TextUtils;

import java.util.List;

import net.taldatec.wet.zenitour.common.CommonData;

public class Institution extends BaseBean {
	public int __v;

	public String _id;
	/**
	 * 详细地址
	 */
	public String address;
	/**
	 * 所属城市
	 */
	public String city;
	/**
	 * 添加时间
	 */
	public String addDate;
	public String addDateTime;
	/**
	 * 点评图片列表
	 */
	public List<CommentPic> commentPic;

	public List<?> concernPepole;
	/**
	 * 是否收藏
	 */
	public int isConcern;
	/**
	 * 所属国家
	 */
	public String country;

	public int isChina;
	/**
	 * 机构介绍
	 */
	public String introduction;
	/**
	 * 机构logo
	 */
	public String logo;
	/**
	 * 经营机构经纬度
	 */
	public PositionBean position;

	public double score;
	/**
	 * 机构信息备注
	 */
	public String note;
	/**
	 * 活动电话
	 */
	public String phone;
	/**
	 * 所属省份
	 */
	public String province;

	public List<String> publicityImage;
	/**
	 * 科目列表
	 */
	public List<Integer> subject; // 科目列表
	/**
	 * 活动类型列表
	 */
	public List<String> type; // 活动类型列表

	/**
	 * 状态
	 */
	public int status;
	/**
	 * 名称
	 */
	public String name;

	public ManagerBean manager;
	/**
	 * 最小岁数
	 */
	public int minRange;
	/**
	 * 最大岁数
	 */
	public int maxRange;

	/**
	 * 管理信息
	 */
	public static class ManagerBean extends BaseBean {
		public String _id;
		public String account;
		public String name;
		public String nickName;
		public String headPic;
	}

	/**
	 * 经营机构经纬度
	 */
	public static class PositionBean extends BaseBean {
		public double latitude;
		public double longitude;
	}

	/**
	 * 获取地址Str，跳过“其他”“其它”
	 */
	public String getAddressStr() {
		// Parts are joined with no separator, so country "A", province "B" and city "C" give
		// "ABC". If every part is skipped, the result is an empty string.
		String addressStr = "";
		// TextUtils.isEmpty rejects null and empty values before the placeholder checks run.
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
		List<SimpleBean> list = CommonData.getSchoolTypeList();
		// Names follow the order of ids in type. Ids with no match in the list add nothing.
		for (int i = 0; i < type.size(); i++) {
			for(SimpleBean item : list){
				if(item.id.equals(type.get(i))){
					// Only the first name is added bare. Each later name is prefixed with "、".
					if(ageStr.isEmpty()){
						ageStr += item.name;
					}else{
						ageStr += "、"+item.name;
					}
					// Stops at the first list entry whose id matches, so each id in type adds at
					// most one name.
					break;
				}
			}
		}
		// The range is always appended. Types resolving to X and Y with range 3-6 give
		// "X、Y(3-6岁)", and no matches give "(3-6岁)".
		ageStr += "(" + minRange + "-" + maxRange + "岁)";
		return ageStr;
	}

}
