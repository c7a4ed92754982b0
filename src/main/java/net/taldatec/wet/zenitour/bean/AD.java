package net.taldatec.wet.zenitour.bean;

public class AD extends BaseBean {

	public String type; // 广告类型
	public String title; // 广告标题
	public String desc; // 广告描述
	public String pic; // 图片链接
	public String url; // 广告链接
	public String easyway; // 打开方式
	public String tag;
}
