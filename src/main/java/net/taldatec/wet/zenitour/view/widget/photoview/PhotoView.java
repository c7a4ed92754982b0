/*
 * Image view with pinch zoom, drag and double-tap zoom on a MATRIX scale type. base fits the
 * drawable centred in the view, and supp holds the user's zoom and pan. apply combines them into
 * draw, clamps the pan and sets the result as the image matrix. A new drawable or a size change
 * recomputes the fit, and every touch event feeds both gesture detectors.
 */
package net.taldatec.wet.zenitour.view.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** 可双指缩放、拖动、双击放大的ImageView */
public class PhotoView extends ImageView {
	/**
	 * Maximum user zoom, relative to the fitted size.
	 */
	private static final float MAX_SCALE = 4f;
	private final Matrix base = new Matrix();
	private final Matrix supp = new Matrix();
	private final Matrix draw = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setImageMatrix only takes effect under the MATRIX scale type.
		super.setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				float scale = getScale();
				// Clamps each step so the total zoom stays between 1 and MAX_SCALE. At zoom 3, a
				// factor of 2 is cut to 4/3, giving 4.
				float f = Math.max(1f / scale, Math.min(d.getScaleFactor(), MAX_SCALE / scale));
				supp.postScale(f, f, d.getFocusX(), d.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// Scroll distances are old position minus new, so they are negated to move the
				// image with the finger.
				supp.postTranslate(-dx, -dy);
				apply();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A zoomed image returns to the fitted view; otherwise it zooms 2× around the tap
				// point.
				if (getScale() > 1f) {
					supp.reset();
				} else {
					supp.postScale(2f, 2f, e.getX(), e.getY());
				}
				apply();
				return true;
			}
		});
	}

	private float getScale() {
		float[] v = new float[9];
		supp.getValues(v);
		// supp only ever gets scaling and translation, so MSCALE_X is the current zoom.
		return v[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		if (getParent() != null) { // 放大时不让ViewPager翻页
			// At fitted size the parent may take the touch and change page.
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
		}
		// Always consumes the event, so both detectors see the whole gesture.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (supp != null) { // 父类构造时也会调用
			// A new image drops the previous zoom and pan before it is refit.
			supp.reset();
			fitCenter();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	private void fitCenter() {
		Drawable d = getDrawable();
		// Waits until the view is laid out and the drawable has a real size; onSizeChanged calls
		// this again later.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		apply();
	}

	/** 限制平移, 图片不离开视图 */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		draw.set(base);
		// supp is applied after base, so it works in view coordinates.
		draw.postConcat(supp);
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		draw.mapRect(r);
		// A narrower image is centred: with view width 1000, image width 600 and left 100, dx =
		// 200 − 100 = 100. A wider image only closes a gap at the left or right edge.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
		// The correction also goes into supp, so the next gesture starts from the clamped
		// position.
		supp.postTranslate(dx, dy);
		draw.postTranslate(dx, dy);
		setImageMatrix(draw);
	}
}
