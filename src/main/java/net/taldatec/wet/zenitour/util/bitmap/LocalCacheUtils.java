/*
 * File cache for bitmaps in the "bitmap" folder of the app cache. File names are the MD5 of the
 * URL, files are written as JPEG at quality 90 and decoded again on read.
 */
package net.taldatec.wet.zenitour.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.taldatec.wet.zenitour.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 图片本地缓存, 文件名为url的MD5
 */
public class LocalCacheUtils {

	public Bitmap getBitmapFromLocal(String url) {
		File file = getFile(url);
		// A missing file returns null, and a file that cannot be decoded also gives null.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	public void setBitmapToLocal(String url, Bitmap bm) {
		if (bm == null) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(getFile(url));
			// Saving as JPEG drops any transparency.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private File getFile(String url) {
		File dir = new File(BaseApplication.context.getCacheDir(), "bitmap");
		dir.mkdirs();
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// BigInteger(1, …) reads the digest as positive, and %032x pads leading zeros, so
			// every name is 32 hex characters.
			return new File(dir, String.format("%032x", new BigInteger(1, md5)));
		} catch (Exception e) {
			// If the digest cannot be computed, the String hash code names the file instead.
			return new File(dir, String.valueOf(url.hashCode()));
		}
	}
}
