/*
 * Holds one message, filled either field by field after the empty constructor or all at once from
 * a JSONObject by the second constructor. Every field besides isreaded is text, including the
 * unread count.
 */
package net.taldatec.wet.zenitour.bean;

import org.json.JSONObject;

public class MessageBean extends BaseBean {

	public String id;

	public String title;
	
	public String content;
	
	public String senduser;

	public String senduserid;
	
	public String receiveuserid;
	
	public String createtime;
	
	public String msgtype;
	
	public String notreadcount;

	public String senduserhead;
	
	public String cover;
	
	public boolean isreaded;
	
	public String type;
	
	public String picture;
	
	public String url;
	
	public MessageBean(){}
	
	/**
	 * Reads each key with optString, so a missing key yields an empty string rather than null, and
	 * a numeric value is stored as its text.
	 */
	public MessageBean(JSONObject json){
		id = json.optString("id");
		title = json.optString("title");
		content = json.optString("content");
		senduser = json.optString("senduser");
		senduserid = json.optString("senduserid");
		receiveuserid = json.optString("receiveuserid");
		createtime = json.optString("createtime");
		msgtype = json.optString("msgtype");
		notreadcount  = json.optString("notreadcount");
		senduserhead = json.optString("senduserhead");
		cover = json.optString("cover");
		// A missing or non-boolean isreaded defaults to true, so a message without the flag counts
		// as read.
		isreaded = json.optBoolean("isreaded", true);
		type = json.optString("type");
		picture = json.optString("picture");
		url = json.optString("url");
	}
}
