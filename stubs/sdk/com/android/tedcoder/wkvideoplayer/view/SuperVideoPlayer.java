/*
 * Stand-in for the tedcoder SuperVideoPlayer view (com.android.tedcoder.wkvideoplayer), which is not served:
 * a VideoView with the platform MediaController.
 */
package com.android.tedcoder.wkvideoplayer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays a video in a platform VideoView under the platform MediaController. It has no close or
 * page-switch buttons of its own, so only onPlayFinish is ever called, when playback completes.
 */
public class SuperVideoPlayer extends FrameLayout {
	private final VideoView videoView;
	private final MediaController controller;
	private VideoPlayCallbackImpl callback;
	private boolean autoHide = true;

	public interface VideoPlayCallbackImpl {
		void onCloseVideo();

		void onSwitchPageType();

		void onPlayFinish();
	}

	public SuperVideoPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		videoView = new VideoView(context);
		addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		controller = new MediaController(context);
		videoView.setMediaController(controller);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (callback != null) {
					callback.onPlayFinish();
				}
			}
		});
	}

	public void setVideoPlayCallback(VideoPlayCallbackImpl callback) {
		this.callback = callback;
	}

	public void setAutoHideController(boolean autoHide) {
		this.autoHide = autoHide;
	}

	public void loadAndPlay(Uri uri, int seekMs) {
		videoView.setVideoURI(uri);
		videoView.seekTo(seekMs);
		videoView.start();
		controller.show(autoHide ? 3000 : 0);
	}

	public void close() {
		videoView.stopPlayback();
	}

	public void recyle() {
		videoView.suspend();
	}
}
