/*
 * Callback base for HTTP requests: subclasses supply onComplete, while onResult and onFail act
 * only when an activity was passed in.
 */
package net.taldatec.wet.zenitour.util.net;

import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import net.taldatec.wet.zenitour.base.BaseActivity;

import org.json.JSONObject;

public abstract class HttpListener {

	/**
	 * Null after the no-arg constructor, so onResult and onFail then do nothing.
	 */
	private BaseActivity context;
	public HttpListener() {}
	public HttpListener(BaseActivity context) {
		this.context = context;
	}
	
	public void onStart() throws Exception {};
	
	/**
	 * 返回true, 表示后续操作不执行了
	 * @return
	 */
	public boolean onResult(String url, JSONObject json, AjaxStatus status) throws Exception {
		if (context != null) {
			// Clears the progress indicator before returning false.
			context.dismissProgress();
		}
		return false;
	};
	
	public abstract void onComplete(JSONObject json) throws Exception;
	
	public void onFail(String result, String msg) throws Exception {
		if (context != null) {
			// An empty result shows a fixed network-error toast; any other result shows msg.
			if ("".equals(result)) {
				Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
