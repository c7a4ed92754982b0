/*
 * Stand-in for the Sina Weibo SDK 3.x (com.sina.weibo.sdk), which is not served.
 * sendRequest hands the message to the Weibo app (package com.sina.weibo) and answers false when it is
 * not installed; the app answers through an Intent read by handleWeiboResponse (extras _weibo_resp_errcode/_errstr).
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class IWeiboShareAPI {
	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	private final Context context;
	private final String appKey;

	IWeiboShareAPI(Context context, String appKey) {
		this.context = context.getApplicationContext();
		this.appKey = appKey;
	}

	public boolean isWeiboAppInstalled() {
		try {
			context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
		if (!isWeiboAppInstalled()) {
			return false;
		}
		WeiboMultiMessage m = request.multiMessage;
		Intent intent = new Intent("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY").setPackage(WEIBO_PACKAGE)
				.putExtra("_weibo_appKey", appKey).putExtra("_weibo_transaction", request.transaction)
				.putExtra("_weibo_message_text", m.textObject == null ? null : m.textObject.text);
		if (m.mediaObject != null) {
			intent.putExtra("_weibo_message_url", m.mediaObject.actionUrl).putExtra("_weibo_message_title", m.mediaObject.title)
					.putExtra("_weibo_message_thumb", m.mediaObject.thumbData);
		}
		activity.startActivity(intent);
		return true;
	}

	public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
		if (intent == null || !intent.hasExtra("_weibo_resp_errcode")) {
			return false;
		}
		BaseResponse r = new BaseResponse();
		r.errCode = intent.getIntExtra("_weibo_resp_errcode", 2);
		r.errMsg = intent.getStringExtra("_weibo_resp_errstr");
		response.onResponse(r);
		return true;
	}
}
