/*
 * Stand-in for the old WeChat pay SDK (com.tencent.mm.sdk.*), which is not served (the served open SDK
 * is com.tencent.mm.opensdk.*).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		// context is ignored here; the SDK keeps it to reach WeChat.
		return new IWXAPI(appId);
	}
}
