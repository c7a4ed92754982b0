/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which is not served.
 * shareToQzone hands the share (title, summary, targetUrl, imageUrl) to the QQ app
 * (package com.tencent.mobileqq) with request code 10104, as the SDK does; without QQ it answers onError.
 * onActivityResultData turns QQ's answer into the listener's onComplete/onCancel.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final int REQUEST_QZONE_SHARE = 10104;
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isQQInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		if (!isQQInstalled(activity)) {
			listener.onError(new UiError(-6, "QQ未安装"));
			return;
		}
		Intent intent = new Intent("com.tencent.mobileqq.action.SHARE_TO_QZONE").setPackage(QQ_PACKAGE)
				.putExtra("appid", appId).putExtras(params);
		activity.startActivityForResult(intent, REQUEST_QZONE_SHARE);
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_QZONE_SHARE || listener == null) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			// Here onComplete gets a Bundle; the SDK hands it a JSONObject.
			listener.onComplete(data == null ? null : data.getExtras());
		} else {
			listener.onCancel();
		}
		return true;
	}
}
