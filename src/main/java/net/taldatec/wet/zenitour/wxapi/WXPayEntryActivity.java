/*
 * Receives WeChat payment results: the activity passes each intent that opens it to the WeChat
 * API, which calls back onResp. On errCode 0 it shows a success toast and sends the success
 * broadcast; on any other code it shows a toast. It then closes itself.
 */
package net.taldatec.wet.zenitour.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调: 支付成功时发出广播, ApplyPayActivity收到后入群
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/** 与WeChatShareUtil的WX_ID为同一应用 */
	private static final String WX_ID = "YOUR_WX_APP_ID";

	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WX_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this newer payment result
		// instead of the one that first opened the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == 0) {
			Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
			sendBroadcast(new Intent("net.taldatec.wet.zenitour.broadcast.success"));
		} else {
			// errCode -2 gets the cancelled message, and every other non-zero code gets the
			// failure message; neither of these sends the broadcast.
			Toast.makeText(this, resp.errCode == -2 ? "支付已取消" : "支付失败", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
