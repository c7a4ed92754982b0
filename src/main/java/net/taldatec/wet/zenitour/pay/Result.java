/*
 * Parses an Alipay result string into its status code, and keeps a shared table from known status
 * codes to display messages.
 */
package net.taldatec.wet.zenitour.pay;

import java.util.HashMap;
import java.util.Map;

/** 支付宝支付结果: resultStatus={..};memo={..};result={..} */
public class Result {
	public static final Map<String, String> sResultStatus = new HashMap<>();

	static {
		sResultStatus.put("9000", "支付成功");
		sResultStatus.put("8000", "正在处理中");
		sResultStatus.put("4000", "订单支付失败");
		sResultStatus.put("6001", "用户中途取消");
		sResultStatus.put("6002", "网络连接出错");
	}

	public String mResult;
	private String resultCode;

	public Result(String result) {
		mResult = result;
		// Example: "resultStatus={9000};memo={};result={...}" gives resultCode "9000".
		// String.valueOf turns a null input into "null", so null leaves resultCode null instead of
		// throwing.
		for (String part : String.valueOf(result).split(";")) {
			if (part.startsWith("resultStatus={")) {
				resultCode = part.substring("resultStatus={".length(), part.lastIndexOf('}'));
			}
		}
	}

	public String getResultCode() {
		return resultCode;
	}
}
