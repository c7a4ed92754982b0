/*
 * Handles sign-in and sign-out by QR code. The dialog shows the group name and two buttons. Either
 * button closes it and starts ScanActivity with request code 1 and type "1" for sign-in or "2" for
 * sign-out. ScanActivity opens the camera, decodes the returned thumbnail, and posts the group,
 * user and type to the sign endpoint. It sets RESULT_OK only after the server replies
 * successfully; every other path finishes without setting a result.
 */
package net.taldatec.wet.zenitour.ui.im.signin;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理员给参加者签到/签退: 扫参加者QRCodeDialog里的二维码 {"zenitour_userid": id}, 提交签到记录,
 * 成功后SignDetailActivity经onActivityResult(1, RESULT_OK)刷新
 */
public class SignDialog extends Dialog implements View.OnClickListener {
	private BaseActivity context;
	private String groupId;
	private String groupName;

	public SignDialog(BaseActivity context, String groupId, String groupName, String signType, String description) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.groupId = groupId;
		this.groupName = groupName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sign);
		((TextView) findViewById(R.id.dialog_title)).setText(groupName);
		findViewById(R.id.sign_in).setOnClickListener(this);
		findViewById(R.id.sign_out).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		// The type extra is the only thing that differs between the two buttons.
		context.startActivityForResult(new Intent(context, ScanActivity.class).putExtra("groupId", groupId)
				.putExtra("groupName", groupName).putExtra("type", v.getId() == R.id.sign_in ? "1" : "2"), 1);
	}

	/** 二维码图片里的用户id, 没有时null */
	static String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		// Copies the ARGB pixels row by row (stride w) into the int array that RGBLuminanceSource
		// expects.
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		// TRY_HARDER spends more time searching, which helps with the small thumbnail the camera
		// returns in "data".
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
			// The decoded text must be a JSON object with a zenitour_userid field. Plain text goes
			// through the catch, and a missing or empty id through the isEmpty check; both give
			// null.
			String id = new JSONObject(text).optString("zenitour_userid");
			return TextUtils.isEmpty(id) ? null : id;
		} catch (Exception e) {
			return null;
		}
	}

	/** 相机拍二维码(照片在结果的"data"里), 识别后提交 signin/app/sign */
	public static class ScanActivity extends BaseActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The camera is launched only on first creation, so a recreated activity waits for the
			// pending result instead of opening it twice.
			if (savedInstanceState == null) {
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
			}
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Cancelling the camera closes this screen without a result.
			if (resultCode != RESULT_OK) {
				finish();
				return;
			}
			String userId = decode(data == null ? null : (Bitmap) data.getParcelableExtra("data"));
			if (userId == null) {
				Toast.makeText(context, R.string.sign_scan_fail, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			Map<String, Object> params = new HashMap<>();
			params.put("groupId", getIntent().getStringExtra("groupId"));
			params.put("groupName", getIntent().getStringExtra("groupName"));
			params.put("userId", userId);
			params.put("type", getIntent().getStringExtra("type"));
			showProgress();
			HttpTool.doPost(context, CommonData.SERVER + "/api/signin/app/sign", params, new HttpListener(context) {
				@Override
				public void onComplete(JSONObject json) throws Exception {
					// getJSONObject throws if "result" is missing, and then setResult and finish
					// are not reached here.
					Toast.makeText(context, json.getJSONObject("result").optString("message"), Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onFail(String code, String msg) throws Exception {
					// The base failure handling runs first, then the screen closes without
					// RESULT_OK.
					super.onFail(code, msg);
					finish();
				}
			});
		}
	}
}
