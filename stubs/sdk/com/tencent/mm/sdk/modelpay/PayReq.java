/*
 * Stand-in for the old WeChat pay SDK (com.tencent.mm.sdk.*), which is not served (the served open SDK
 * is com.tencent.mm.opensdk.*): a pay request.
 */
package com.tencent.mm.sdk.modelpay;

public class PayReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
