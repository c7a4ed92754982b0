/*
 * Stand-in for the small-video recorder and compressor (com.zero.smallvideorecord, a fork of
 * mabeijianxi small-video-record), which is not served and needs the camera and FFmpeg: what to compress and how.
 */
package com.zero.smallvideorecord.model;

public class LocalMediaConfig {
	public final String videoPath;
	public final BaseMediaBitrateConfig compressConfig;

	private LocalMediaConfig(Buidler b) {
		videoPath = b.videoPath;
		compressConfig = b.compressConfig;
	}

	public static class Buidler {
		private String videoPath;
		private BaseMediaBitrateConfig compressConfig;
		private int thumbnailsTime;
		private int frameRate;
		private float scale = 1f;

		public Buidler setVideoPath(String path) {
			videoPath = path;
			return this;
		}

		public Buidler captureThumbnailsTime(int seconds) {
			thumbnailsTime = seconds;
			return this;
		}

		public Buidler doH264Compress(BaseMediaBitrateConfig config) {
			compressConfig = config;
			return this;
		}

		public Buidler setFramerate(int rate) {
			frameRate = rate;
			return this;
		}

		public Buidler setScale(float s) {
			scale = s;
			return this;
		}

		public LocalMediaConfig build() {
			return new LocalMediaConfig(this);
		}
	}
}
