/*
 * Stand-in for the small-video recorder and compressor (com.zero.smallvideorecord, a fork of
 * mabeijianxi small-video-record), which is not served and needs the camera and FFmpeg: the result of a compression.
 */
package com.zero.smallvideorecord.model;

public class OnlyCompressOverBean {
	private final String videoPath;

	public OnlyCompressOverBean(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getVideoPath() {
		return videoPath;
	}
}
