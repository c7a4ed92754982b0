/*
 * Stand-in for the old WeChat pay SDK (com.tencent.mm.sdk.*), which is not served (the served open SDK
 * is com.tencent.mm.opensdk.*). WeChat is never installed here, so nothing is paid:
 * sendReq answers false (not sent) and the order stays unpaid.
 */
package com.tencent.mm.sdk.openapi;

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
}
