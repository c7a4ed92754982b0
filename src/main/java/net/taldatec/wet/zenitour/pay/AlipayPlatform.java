/*
 * Runs an Alipay payment. setOrderInfo must be called before pay. pay calls the blocking PayTask
 * on a new thread, then delivers the parsed Result to the listener on the activity's UI thread.
 */
package net.taldatec.wet.zenitour.pay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

/** 支付宝支付: 后台调用PayTask, 结果回到主线程 */
public class AlipayPlatform {

	public interface OnPayBackListener {
		void onPayBack(Result result);
	}

	private final Activity activity;
	private final OnPayBackListener listener;
	private String orderInfo;

	public AlipayPlatform(Activity activity, OnPayBackListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void setOrderInfo(String orderInfo) {
		this.orderInfo = orderInfo;
	}

	public void pay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Result result = new Result(new PayTask(activity).pay(orderInfo, true));
				// Posting back to the UI thread lets the listener update views directly.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						listener.onPayBack(result);
					}
				});
			}
		}).start();
	}
}
