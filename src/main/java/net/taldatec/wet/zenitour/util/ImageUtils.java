/*
 * Bitmap helpers. One saves a bitmap to a public folder and asks the media scanner to index it,
 * one turns any Drawable into a Bitmap, and one downscales an image file into a cached JPEG. The
 * private save method writes the JPEG for both file-writing paths and reports success as a
 * boolean.
 */
package net.taldatec.wet.zenitour.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import net.taldatec.wet.zenitour.base.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils {

	/** 保存图片到相册 */
	public static boolean saveImageToGallery(Context context, Bitmap bmp) {
		if (bmp == null) {
			return false;
		}
		// The mkdirs result is ignored; if the folder is missing, save fails and false is
		// returned.
		File dir = new File(Environment.getExternalStorageDirectory(), "zenitour");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		if (!save(bmp, file, 100)) {
			return false;
		}
		// The scanner broadcast makes the new file show up in gallery apps.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
		return true;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			// A BitmapDrawable returns its own bitmap, not a copy.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// Drawables without a size, such as colours, report -1; clamping to 1 gives createBitmap a
		// valid size.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}

	/** 压缩图片(最长边不超过1280)后存到缓存目录, 返回新文件路径; 失败时返回原路径 */
	public static String bitmap2File(String srcPath, String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only reads the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		// Doubles the sample until the longest side divided by it is at most 1280. For a 4000×3000
		// image: 4000, then 2000, then 1000, so the sample is 4. An undecodable file leaves the
		// sample at 1, and the second decode then returns null.
		while (Math.max(options.outWidth, options.outHeight) / sample > 1280) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		File file = new File(BaseApplication.context.getCacheDir(), fileName);
		// Falls back to the source path, so the caller always gets a path back.
		if (bitmap == null || !save(bitmap, file, 80)) {
			return srcPath;
		}
		return file.getPath();
	}

	private static boolean save(Bitmap bitmap, File file, int quality) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			// The compress result is not checked; true only means no exception was thrown.
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
