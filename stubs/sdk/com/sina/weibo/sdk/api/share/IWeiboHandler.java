/*
 * Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk), which is not served: receives the Weibo app's answer.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {
	interface Response {
		void onResponse(BaseResponse baseResponse);
	}
}
