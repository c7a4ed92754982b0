/*
 * Wraps android.util.Log with a tag fixed at construction; only verbose logging is offered.
 */
package net.taldatec.wet.zenitour.util;

import android.util.Log;

public class LogUtil {

	private final String tag;

	public LogUtil(String tag) {
		this.tag = tag;
	}

	public void v(String msg) {
		Log.v(tag, msg);
	}
}
