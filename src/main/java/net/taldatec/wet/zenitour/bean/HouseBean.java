/*
 * Holds one house listing as public fields, mostly strings for prices, type names and dates, plus
 * int values for area, count, ease-way code and user id.
 */
package net.taldatec.wet.zenitour.bean;

/**
 * 房屋
 */
public class HouseBean extends BaseBean {
	public String id;
	public String url;
	public String address; // 房屋地址
	public String housename; // 房屋名字
	/**
	 * Prices are strings, so they must be parsed before any arithmetic.
	 */
	public String dayprice; // 日价格
	public String easywaystr;
	public String leaseway;
	public String leasewayname;
	public String leasestatusname;
	public int housesquare;
	public String livecount;
	public String invalidbegindate;
	public String monthprice;
	public String leasetypename;
	public String roomtypename;
	public int counts;
	public String diststr;
	public int easyway;
	public String roomtypestr;
	public int userid;
	public String picurl;
}
