/*
 * Holds one child of a user, as listed in User.child, with the familyTag flag telling system from
 * non-system family tags.
 */
package net.taldatec.wet.zenitour.bean;

/**
 * 孩子
 */
public class Child extends BaseBean {
	public String _id;

	public String name;

	public int gender; // male(1); female(2)

	public String birthday;

	public String relation;

	/**
	 * 0：系统家庭标签
	 1：非系统家庭标签
	 */
	public int familyTag;
}
