/*
 * Global app state and fixed pick lists: the server base URL, the current user and the family tags
 * sent by the server, plus builders for the id/label lists used by selectors.
 */
package net.taldatec.wet.zenitour.common;

import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.bean.User;

import java.util.ArrayList;
import java.util.List;

public class CommonData {

	/** 服务器地址, 可用系统属性zenitour.server指定 */
	public static final String SERVER = System.getProperty("zenitour.server", "https://www.travelhub.example");

	/** 当前登录用户, null表示未登录 */
	public static User user;

	/** 服务器下发的家庭标签 */
	public static List<SimpleBean> familyTagList;

	/**
	 * Reads the arguments as id,label pairs: list("0","男","1","女") gives two beans. An odd count
	 * throws ArrayIndexOutOfBoundsException on the last id. Each call builds a new list, so
	 * callers may change it freely.
	 */
	private static List<SimpleBean> list(String... idNames) {
		List<SimpleBean> list = new ArrayList<SimpleBean>();
		for (int i = 0; i < idNames.length; i += 2) {
			list.add(new SimpleBean(idNames[i], idNames[i + 1]));
		}
		return list;
	}

	public static List<SimpleBean> getSexList() {
		return list("0", "男", "1", "女");
	}

	/** 家庭标签, 前6个为系统标签 */
	public static List<SimpleBean> getFamilyTagList() {
		// Server tags are used only when at least six are present; a null or shorter list falls
		// back to the seven built-in tags.
		if (familyTagList != null && familyTagList.size() >= 6) {
			return familyTagList;
		}
		return list("1", "爸爸", "2", "妈妈", "3", "爷爷", "4", "奶奶", "5", "外公", "6", "外婆", "7", "其他");
	}

	/** 订单状态 */
	public static List<SimpleBean> getStatusList() {
		return list("0", "已取消", "1", "待付款", "2", "组队中", "3", "已面议", "4", "已成团", "5", "已付款", "6", "已退款");
	}

	/** 排序方式, "2"为离我最近 */
	public static List<SimpleBean> getSortTypeList() {
		return list("0", "默认排序", "1", "人气最高", "2", "离我最近");
	}

	/** 活动时间 */
	public static List<SimpleBean> getActionTimeList() {
		return list("1", "周末", "2", "寒假", "3", "暑假", "4", "节假日", "5", "工作日");
	}

	/** 机构类型 */
	public static List<SimpleBean> getSchoolTypeList() {
		return list("1", "早教", "2", "艺术", "3", "体育", "4", "科学", "5", "语言", "6", "户外");
	}

	/** 活动类型 */
	public static List<SimpleBean> getActivityTypeList() {
		// Returns the same ids and labels as the school type list, as a freshly built list.
		return getSchoolTypeList();
	}
}
