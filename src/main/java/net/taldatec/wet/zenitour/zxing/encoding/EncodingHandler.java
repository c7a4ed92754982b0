/*
 * Builds square QR code bitmaps with ZXing, using UTF-8 and the highest error correction. It can
 * also draw a logo on the centre of a copy of one, and the high correction level keeps the code
 * readable under the logo.
 */
package net.taldatec.wet.zenitour.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** 二维码生成 */
public final class EncodingHandler {

	public static Bitmap createQRCode(String content, int size) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 中间加logo需要高容错
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
		int[] pixels = new int[size * size];
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Bit (x, y) goes to the row-major index y * size + x. Set bits become opaque
				// black and clear bits opaque white.
				pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		return bitmap;
	}

	/** 在二维码中间画logo, 占五分之一宽 */
	public static Bitmap addLogo(Bitmap qr, Bitmap logo) {
		if (qr == null || logo == null) {
			return qr;
		}
		Bitmap result = qr.copy(Bitmap.Config.ARGB_8888, true);
		int w = qr.getWidth() / 5;
		// The logo's height is scaled to keep its aspect ratio, using integer division. For
		// example, a 500 px code gives w = 100, and a 200x100 logo then gets h = 100 * 100 / 200 =
		// 50.
		int h = w * logo.getHeight() / logo.getWidth();
		Bitmap scaled = Bitmap.createScaledBitmap(logo, w, h, true);
		// This centres the logo: with qr 500 px, w 100 and h 50, it is drawn at (200, 225). A null
		// Paint draws it as is.
		new Canvas(result).drawBitmap(scaled, (qr.getWidth() - w) / 2f, (qr.getHeight() - h) / 2f, null);
		return result;
	}
}
