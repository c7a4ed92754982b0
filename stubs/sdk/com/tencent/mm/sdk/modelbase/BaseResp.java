/*
 * Stand-in for the old WeChat pay SDK (com.tencent.mm.sdk.*), which is not served: WeChat's answer,
 * errCode 0 when paid, -2 when the user cancelled.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
}
