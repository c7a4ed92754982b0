package net.taldatec.wet.zenitour.view.dialog;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import net.taldatec.wet.zenitour.R;

/**
 * 输入网络视频地址
 */
public class VideoUrlDialog extends EditDialog {

	public interface OnClickListener {
		void onClick(String url);
	}

	public VideoUrlDialog(final Context context, final OnClickListener listener) {
		super(context, "网络视频", new EditDialog.OnClickListener() {
			@Override
			public void onClick(String text) {
				if (text.startsWith("http://") || text.startsWith("https://")) {
					listener.onClick(text);
				} else {
					Toast.makeText(context, "请输入正确的视频地址", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void initViews() {
		// Calling super first keeps the title before the hint is set.
		super.initViews();
		((EditText) findViewById(R.id.dialog_edit_et)).setHint("请输入视频地址 http://");
	}
}
