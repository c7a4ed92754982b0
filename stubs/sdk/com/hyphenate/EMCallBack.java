// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): a call's outcome, on a background thread.
package com.hyphenate;

public interface EMCallBack {
	void onSuccess();

	void onError(int code, String error);

	void onProgress(int progress, String status);
}
