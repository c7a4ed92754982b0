/*
 * Tracks a one-second "press again to exit" window. doExitInOneSecond sets the flag and posts a
 * reset to the main thread one second later; isExit tells whether the window is still open.
 */
package net.taldatec.wet.zenitour.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 再按一次退出
 */
public class Exit {

	private boolean isExit = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public boolean isExit() {
		return isExit;
	}

	public void doExitInOneSecond() {
		isExit = true;
		// Each call posts its own reset, and earlier resets are not cancelled.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				isExit = false;
			}
		}, 1000);
	}
}
