/*
 * Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk), which is not served: a share message, its text and its web page.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public WebpageObject mediaObject;
}
