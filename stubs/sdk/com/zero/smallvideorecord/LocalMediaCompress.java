/*
 * Stand-in for the small-video recorder and compressor (com.zero.smallvideorecord, a fork of
 * mabeijianxi small-video-record), which is not served and needs the camera and FFmpeg.
 * There is no FFmpeg here: startCompress copies the video unchanged into the cache path
 * (JianXiCamera.setVideoCachePath) and answers the copy, or the original when it cannot be copied.
 */
package com.zero.smallvideorecord;

import com.zero.smallvideorecord.model.LocalMediaConfig;
import com.zero.smallvideorecord.model.OnlyCompressOverBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalMediaCompress {
	private final LocalMediaConfig config;

	public LocalMediaCompress(LocalMediaConfig config) {
		this.config = config;
	}

	public OnlyCompressOverBean startCompress() {
		File out = new File(JianXiCamera.getVideoCachePath(), System.currentTimeMillis() + ".mp4");
		try (InputStream in = new FileInputStream(config.videoPath); OutputStream os = new FileOutputStream(out)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				os.write(buf, 0, n);
			}
			return new OnlyCompressOverBean(out.getPath());
		} catch (Exception e) {
			e.printStackTrace();
			return new OnlyCompressOverBean(config.videoPath);
		}
	}
}
