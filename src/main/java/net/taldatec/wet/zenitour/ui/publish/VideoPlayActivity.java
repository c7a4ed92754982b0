/*
 * Plays one video from the "url" intent extra in a VideoView, with a play overlay (view id paly)
 * shown whenever playback is paused or finished. The overlay's visibility serves as the paused
 * flag: onStart, and a tap while the overlay shows, start playback and hide it, while onPause, a
 * tap during playback and completion all show it. A progress indicator shows from onCreate until
 * the player is prepared or reports an error.
 */
package net.taldatec.wet.zenitour.ui.publish;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;

/**
 * 视频播放
 */
public class VideoPlayActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener {

	private VideoView videoView;
	private int videoWidth;
	private int videoHeight;
	private int intPositionWhenPause = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_play);
		showProgress();
		initVideoView();
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void initVideoView() {
		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnTouchListener(this);
		String url = getIntent().getStringExtra("url");
		Uri uri = Uri.parse(url);
		videoView.setVideoURI(uri);
		// Any value other than 1 takes the screen-size branch, so the view is sized to the display
		// and centred.
		setVideoViewLayoutParams(2);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(new ContextWrapper(newBase) {
			@Override
			public Object getSystemService(String name) {
				// 音频服务取自应用上下文，避免持有Activity
				if (AUDIO_SERVICE.equals(name)) {
					return getApplicationContext().getSystemService(name);
				}
				// Every other service lookup falls through to the wrapped base context.
				return super.getSystemService(name);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		findViewById(R.id.paly).setVisibility(View.GONE);
		// Runs on every return to the foreground, so playback resumes automatically after onPause
		// paused it.
		videoView.start();
		videoView.setFocusable(true);
	}

	/**
	 * videoview设置布局参数：1为铺满父布局，其他为屏幕尺寸居中
	 */
	public void setVideoViewLayoutParams(int paramsType) {
		if (1 == paramsType) {
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			videoView.setLayoutParams(layoutParams);
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			// The display's pixel size, for example 1080 by 1920, becomes the view's fixed width
			// and height whatever the video's own aspect ratio.
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			videoHeight = dm.heightPixels;
			videoWidth = dm.widthPixels;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			videoView.setLayoutParams(layoutParams);
		}
	}

	/**
	 * 当视频正常结束时，执行
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		findViewById(R.id.paly).setVisibility(View.VISIBLE);
		// Rewinding to 0 means the next tap plays the video from the beginning.
		videoView.seekTo(0);
		intPositionWhenPause = -1;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int whatError, int extra) {
		// Clears the loading indicator so a failed load does not leave it showing.
		dismissProgress();
		// whatError gives the general error kind and extra the more specific cause; both are only
		// logged.
		switch (whatError) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			// 未知错误
			Log.e("text", "发生未知错误");
			break;

		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			// 媒体服务器死机
			Log.e("text", "媒体服务器死机");
			break;
		default:
			Log.e("text", "onError+" + whatError);
			break;
		}
		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			// 文件或网络相关的IO操作错误
			Log.e("text", "文件或网络相关的IO操作错误");
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			// 比特流编码标准或文件不符合相关规范
			Log.e("text", "比特流编码标准或文件不符合相关规范");
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			// 操作超时
			Log.e("text", "操作超时");
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			// 比特流编码标准或文件符合相关规范,但媒体框架不支持该功能
			Log.e("text", "比特流编码标准或文件符合相关规范,但媒体框架不支持该功能");
			break;
		default:
			Log.e("text", "onError+" + extra);
			break;
		}

		// Returning false tells the framework this listener did not handle the error.
		return false;
	}

	/**
	 * 在网络视频准备好的情况下，会执行这个方法
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		dismissProgress();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the initial press counts, so each tap toggles once; false is returned so the touch
		// is not consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View playView = findViewById(R.id.paly);
			if (playView.getVisibility() == View.VISIBLE) {
				playView.setVisibility(View.GONE);
				videoView.start();
			} else {
				playView.setVisibility(View.VISIBLE);
				videoView.pause();
			}
		}
		return false;
	}

	/**
	 * 在activity执行onpause的时候，执行videoview.pause（）； 停止播放视频
	 */
	@Override
	protected void onPause() {
		super.onPause();
		findViewById(R.id.paly).setVisibility(View.VISIBLE);
		videoView.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player and drops the reference; the null check skips this if the view was
		// never found.
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
		System.gc();
	}
}
