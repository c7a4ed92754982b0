/*
 * Shares to Weibo as one multi-message: a text object with the text and the URL, plus a webpage
 * object with the URL, the title and an optional thumbnail. If the API cannot send the request, a
 * dialog tells the user to install the Weibo client.
 */
package net.taldatec.wet.zenitour.util.thirdsdk;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

/**
 * 微博分享
 */
public final class WBShareUtil {

	public static void shareWeiBo(IWeiboShareAPI api, Activity activity, String text, String url, Bitmap thumb) {
		WeiboMultiMessage message = new WeiboMultiMessage();
		message.textObject = new TextObject();
		// The text and the URL are joined with one space.
		message.textObject.text = text + " " + url;
		message.mediaObject = new WebpageObject();
		message.mediaObject.actionUrl = url;
		message.mediaObject.title = text;
		if (thumb != null) {
			message.mediaObject.setThumbImage(thumb);
		}
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The current time in milliseconds serves as the transaction id, to tell requests apart.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = message;
		// A false return from sendRequest is treated as the client being absent.
		if (!api.sendRequest(activity, request)) {
			new CommonDialog(activity, R.drawable.icon_sb_dialog, "请安装微博客户端", null, "我知道了", null, null, null).show();
		}
	}
}
