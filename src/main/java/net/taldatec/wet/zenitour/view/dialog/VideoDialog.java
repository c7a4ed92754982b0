/*
 * Bottom dialog with three ways to add a video. Recording and picking a local video start
 * activities for result on the owning BaseActivity with request codes 100 and 200, so that
 * activity's onActivityResult receives the outcome. The third option opens VideoUrlDialog and
 * passes along the caller's URL listener.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.zero.smallvideorecord.MediaRecorderActivity;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.im.ImageGridActivity;

/**
 * 添加视频: 录制(请求码100, 返回"uri"和"path"), 本地视频(请求码200, 返回"path"和"dur"), 网络视频(输入地址)
 */
public class VideoDialog extends Dialog implements View.OnClickListener {
	private BaseActivity context;
	private VideoUrlDialog.OnClickListener urlListener;

	public VideoDialog(BaseActivity context, VideoUrlDialog.OnClickListener urlListener) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.urlListener = urlListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_video);
		// Full width with wrapped height, anchored to the bottom of the screen.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().setGravity(Gravity.BOTTOM);
		setCanceledOnTouchOutside(true);
		findViewById(R.id.dialog_video_record).setOnClickListener(this);
		findViewById(R.id.dialog_video_local).setOnClickListener(this);
		findViewById(R.id.dialog_video_url).setOnClickListener(this);
		findViewById(R.id.dialog_video_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismisses first for every button, so cancel needs no branch of its own.
		dismiss();
		if (v.getId() == R.id.dialog_video_record) {
			// Started from the activity, not the dialog, so the result comes back to it with code
			// 100.
			context.startActivityForResult(new Intent(context, MediaRecorderActivity.class), 100);
		} else if (v.getId() == R.id.dialog_video_local) {
			// Same route with code 200, through the image grid screen.
			context.startActivityForResult(new Intent(context, ImageGridActivity.class), 200);
		} else if (v.getId() == R.id.dialog_video_url) {
			// The forwarded listener is called only for text that passes the URL check.
			new VideoUrlDialog(context, urlListener).show();
		}
	}
}
