/*
 * Stand-in for the small-video recorder and compressor (com.zero.smallvideorecord, a fork of
 * mabeijianxi small-video-record), which is not served and needs the camera and FFmpeg: device checks.
 */
package com.zero.smallvideorecord;

import android.os.Build;

public class DeviceUtils {
	public static boolean isZte() {
		return String.valueOf(Build.MANUFACTURER).toLowerCase().contains("zte");
	}
}
