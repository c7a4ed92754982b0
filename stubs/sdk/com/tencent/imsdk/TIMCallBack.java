// Stand-in for Tencent IM SDK (not served in a form that runs here): a call's outcome, on the main thread.
package com.tencent.imsdk;

public interface TIMCallBack {
	void onError(int code, String desc);

	void onSuccess();
}
