/*
 * Stand-in for the small-video recorder and compressor (com.zero.smallvideorecord, a fork of
 * mabeijianxi small-video-record), which is not served and needs the camera and FFmpeg: where recordings and compressed videos go.
 */
package com.zero.smallvideorecord;

import java.io.File;

public class JianXiCamera {
	private static String videoCachePath;
	private static boolean debug;

	public static void setVideoCachePath(String path) {
		videoCachePath = path;
		new File(path).mkdirs();
	}

	public static String getVideoCachePath() {
		return videoCachePath;
	}

	public static void initialize(boolean isDebug, String logPath) {
		debug = isDebug;
	}
}
