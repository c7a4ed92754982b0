/*
 * Draws a scaled, partly transparent mark bitmap into the bottom-right corner of a mutable
 * ARGB_8888 copy of the source and returns that copy, so the source bitmap is not drawn on.
 */
package com.hyphenate.easeui.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 图片加水印
 */
public class WaterMarkUtils {

    /**
     * 把水印画在原图右下角
     *
     * @param scale 水印宽度占原图宽度的比例
     * @param alpha 水印不透明度 0-255
     * @return 加了水印的新图, 原图或水印为空时返回null
     */
    public static Bitmap waterMark(Bitmap src, Bitmap mark, float scale, int alpha) {
        // A zero-width mark would divide by zero in the height calculation below.
        if (src == null || mark == null || mark.getWidth() == 0) {
            return null;
        }
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        int w = Math.max(1, (int) (src.getWidth() * scale));
        // The height keeps the mark's aspect ratio. For example, a source 800 px wide with scale
        // 0.25 gives w = 200, and a 100x50 mark then gives h = 200*50/100 = 100. Math.max keeps
        // both sides at least 1.
        int h = Math.max(1, w * mark.getHeight() / mark.getWidth());
        // The margin from the right and bottom edges is 1/40 of the source width, e.g. 20 px for
        // an 800 px image.
        int margin = src.getWidth() / 40;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAlpha(alpha);
        Rect dst = new Rect(src.getWidth() - w - margin, src.getHeight() - h - margin, src.getWidth() - margin, src.getHeight() - margin);
        new Canvas(out).drawBitmap(mark, null, dst, paint);
        return out;
    }
}
