/*
 * Dialog that reuses VersionDialog and also shows an icon, given as a drawable resource id.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import net.taldatec.wet.zenitour.R;

/**
 * 通用提示框: VersionDialog加上图标
 */
public class CommonDialog extends VersionDialog {
	private int resId;

	public CommonDialog(Activity context, int resId, String title, String content, String leftStr, String rightStr, View.OnClickListener leftClick, View.OnClickListener rightClick) {
		super(context, resId, title, content, leftStr, rightStr, leftClick, rightClick);
		// Kept for init, which sets it on the dialog's icon view.
		this.resId = resId;
	}

	@Override
	public void init() {
		((ImageView) findViewById(R.id.dialog_icon)).setImageResource(resId);
	}
}
