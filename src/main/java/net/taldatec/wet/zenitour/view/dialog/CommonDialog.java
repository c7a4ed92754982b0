package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;

/**
 * 通用提示框: 图标、提示、一或两个按钮; 按钮先关闭对话框再回调
 */
public class CommonDialog extends Dialog implements View.OnClickListener {
	private int resId;
	private String title;
	private String content;
	private String leftStr;
	private String rightStr;
	private View.OnClickListener leftClick;
	private View.OnClickListener rightClick;
	private boolean canClose = true;

	public CommonDialog(Activity context, int resId, String title, String content, String leftStr, String rightStr, View.OnClickListener leftClick, View.OnClickListener rightClick) {
		super(context, R.style.dialog_full);
		this.resId = resId;
		this.title = title;
		this.content = content;
		this.leftStr = leftStr;
		this.rightStr = rightStr;
		this.leftClick = leftClick;
		this.rightClick = rightClick;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_dialog);
		setCancelable(canClose);
		findViewById(R.id.dialog_main).setOnClickListener(this);
		findViewById(R.id.dialog_left_btn).setOnClickListener(this);
		findViewById(R.id.dialog_right_btn).setOnClickListener(this);
		((ImageView) findViewById(R.id.dialog_icon)).setImageResource(resId);
		((TextView) findViewById(R.id.dialog_title_tv)).setText(title);
		((TextView) findViewById(R.id.dialog_content_tv)).setText(content);
		findViewById(R.id.dialog_content_tv).setVisibility(TextUtils.isEmpty(content) ? View.GONE : View.VISIBLE);
		((TextView) findViewById(R.id.dialog_left_btn)).setText(leftStr);
		((TextView) findViewById(R.id.dialog_right_btn)).setText(rightStr);
		findViewById(R.id.dialog_right_btn).setVisibility(TextUtils.isEmpty(rightStr) ? View.GONE : View.VISIBLE);
	}

	/** false: 点背景和返回键不关闭 */
	public void setCanClose(boolean canClose) {
		this.canClose = canClose;
		setCancelable(canClose);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.dialog_main) {
			if (canClose) {
				dismiss();
			}
		} else {
			dismiss();
			View.OnClickListener l = view.getId() == R.id.dialog_left_btn ? leftClick : rightClick;
			if (l != null) {
				l.onClick(view);
			}
		}
	}
}
