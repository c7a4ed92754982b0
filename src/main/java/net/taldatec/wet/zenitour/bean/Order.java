/*
 * Holds one order as public fields: the activity it books, the institution, the paying person, the
 * chosen product and its count, plus the numeric pay type and status codes. Order keeps its own
 * nested institution and product beans.
 */
package net.taldatec.wet.zenitour.bean;

public class Order extends BaseBean {

	public String _id;

	public ActivityBean activityId;

	public String addDate;
	public String addDateTime;

	public String instName;
	/**
	 * Order's own InstitutionIdBean, not ActivityBean's class of the same name, so an object of
	 * one type cannot be assigned to the other.
	 */
	public InstitutionIdBean institutionId;

	public String orderCode;

	/**
	 * Price is a String, while the nested product's unitPrice is an int.
	 */
	public String orderPrice;

	public PayMenBean payMen;

	/**
	 * 产品数量
	 */
	public int productNum;

	/**
	 * 预约手机
	 */
	public String mobile;

	/**
	 * 预约姓名
	 */
	public String name;

	/**
	 * 0：报名付定金 1：活动结算支付
	 */
	public int payType;

	/**
	 * 备注
	 */
	public String remark;

	/**
	 * 状态：001：待付款；002：付款后组队中；003：已面议；004：已成团; 005：已付款;000:取消报名;006:已退款
	 */
	public int status;

	/**
	 * 产品
	 */
	public ProductBean product;

	/**
	 * 机构
	 */
	public static class InstitutionIdBean extends BaseBean {
		public String _id;
		public String name;
		public String address;
		public String logo;
	}

	/**
	 * 产品
	 */
	public static class ProductBean extends BaseBean {
		public String _id;
		public String explain;
		public String note;
		public int unitPrice;
		public String earnestCost;
	}

	/**
	 * 携带人
	 */
	public static class PayMenBean extends BaseBean {
		public String _id;
		public String name;
		public String mobile;
	}

	public int __v;
}
