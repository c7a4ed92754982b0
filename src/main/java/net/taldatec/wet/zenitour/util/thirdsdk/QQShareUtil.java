/*
 * Wraps the Tencent QQ SDK. One method checks whether the QQ client is installed; the other shares
 * a link with a title, summary and one image to QQ Zone. Both create an SDK instance from the same
 * app id.
 */
package net.taldatec.wet.zenitour.util.thirdsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

/**
 * QQ分享
 */
public final class QQShareUtil {
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	/** 判断QQ是否安装 */
	public static boolean isQQClientAvailable(Context context) {
		return Tencent.createInstance(QQ_APP_ID, context).isQQInstalled(context);
	}

	/** 分享到QQ空间 */
	public static void shareQZone(Activity activity, IUiListener listener, String title, String summary, String targetUrl, String imageUrl) {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("targetUrl", targetUrl);
		ArrayList<String> images = new ArrayList<>();
		// The image goes in as a one-element list, the shape the Bundle key is filled with here.
		images.add(imageUrl);
		params.putStringArrayList("imageUrl", images);
		// The listener receives the SDK's result callbacks for this share.
		Tencent.createInstance(QQ_APP_ID, activity).shareToQzone(activity, params, listener);
	}
}
