// Stand-in for Tencent IM SDK (not served in a form that runs here): a call's result, on the main thread.
package com.tencent.imsdk;

public interface TIMValueCallBack<T> {
	void onError(int code, String desc);

	void onSuccess(T t);
}
