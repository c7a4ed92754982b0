/*
 * Stand-in for the old WeChat pay SDK (com.tencent.mm.sdk.*), which is not served (the served open SDK
 * is com.tencent.mm.opensdk.*). WeChat is never installed here, so nothing is paid:
 * sendReq answers false (not sent) and the order stays unpaid.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class IWXAPI {
	private final String appId;

	IWXAPI(String appId) {
		this.appId = appId;
	}

	public boolean registerApp(String id) {
		return id != null && id.equals(appId);
	}

	public boolean sendReq(PayReq req) {
		return false;
	}

	/** Hands WeChat's pay answer in the intent (command type 5) to the handler; false when it holds none. */
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		// Only pay answers reach the handler here, and never onReq, unlike the SDK.
		if (intent == null || intent.getIntExtra("_wxapi_command_type", 0) != 5) {
			return false;
		}
		BaseResp resp = new BaseResp();
		resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", -1);
		handler.onResp(resp);
		return true;
	}
}
