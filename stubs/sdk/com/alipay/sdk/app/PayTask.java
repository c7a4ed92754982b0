/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), whose served AAR is a billing service.
 * pay() always answers unpaid (resultStatus 6001, the user left the payment) unless a test has set
 * another status with setTestResultStatus, e.g. "9000" (paid).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static String testResultStatus;

	public PayTask(Activity activity) {
	}

	public static void setTestResultStatus(String resultStatus) {
		testResultStatus = resultStatus;
	}

	public String pay(String orderInfo, boolean showLoading) {
		if (testResultStatus != null) {
			return "resultStatus={" + testResultStatus + "};memo={};result={" + orderInfo + "}";
		}
		return "resultStatus={6001};memo={支付宝客户端不可用，订单未支付};result={}";
	}
}
