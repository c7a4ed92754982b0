/*
 * Stand-in for the small-video recorder and compressor (com.zero.smallvideorecord, a fork of
 * mabeijianxi small-video-record), which is not served and needs the camera and FFmpeg.
 * There is no camera here: the "recording" is an empty .mp4 file in the cache path, entered into the
 * MediaStore, and handed back as "uri" (the MediaStore uri) and "path" (the file).
 */
package com.zero.smallvideorecord;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class MediaRecorderActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String dir = JianXiCamera.getVideoCachePath() != null ? JianXiCamera.getVideoCachePath() : getExternalCacheDir().getPath();
		File file = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
		try {
			file.getParentFile().mkdirs();
			file.createNewFile();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, file.getPath());
			values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
			values.put(MediaStore.Video.Media.DURATION, 0);
			Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			setResult(RESULT_OK, new Intent().putExtra("uri", uri).putExtra("path", file.getPath()));
		} catch (Exception e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
