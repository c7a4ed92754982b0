/*
 * Vertical layout whose first child is a header that scrolls away before the content does.
 * Measuring adds the header's collapsible height, touch dispatch decides on each move whether the
 * layout scrolls or the children get the events, and scrollTo clamps and reports the offset.
 */
package net.taldatec.wet.zenitour.view.scrollablelayoutlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 头部可滚出的布局: 第一个子View是头部, 先收起头部(保留标题栏高度), 再由当前可滚动内容滚动
 */
public class ScrollableLayout extends LinearLayout {

	public interface OnScrollListener {
		void onScroll(int currentY, int maxY);
	}

	private final ScrollableHelper helper = new ScrollableHelper();
	private final int touchSlop;
	private OnScrollListener onScrollListener;
	private int titleHeight;
	private int maxY;
	private float downX, downY, lastY;
	private boolean dragging, taken;

	public ScrollableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ScrollableHelper getHelper() {
		return helper;
	}

	public void setTitleHeight(int titleHeight) {
		this.titleHeight = titleHeight;
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View head = getChildAt(0);
		measureChildWithMargins(head, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
		// Collapsible distance: a 600 px header with a 100 px title gives 500, and the result is
		// never negative.
		maxY = Math.max(0, head.getMeasuredHeight() - titleHeight);
		// Made taller by maxY so that, with the header fully scrolled away, the content still
		// fills the given height.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) + maxY, MeasureSpec.EXACTLY));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = lastY = y;
				dragging = taken = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = lastY - y;
				lastY = y;
				// Becomes a vertical drag once the move passes the touch slop and is more vertical
				// than horizontal.
				if (!dragging && Math.abs(y - downY) > touchSlop && Math.abs(y - downY) > Math.abs(ev.getX() - downX)) {
					dragging = true;
				}
				// dy > 0 means the finger moves up, which collapses the header until maxY. Moving
				// down expands it only while helper.isTop() is true.
				if (dragging && (dy > 0 && getScrollY() < maxY || dy < 0 && getScrollY() > 0 && helper.isTop())) {
					if (!taken) { // 头部接管滚动, 取消子View的触摸
						taken = true;
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(cancel);
						cancel.recycle();
					}
					scrollBy(0, (int) dy);
					lastY += dy - (int) dy; // 不足一像素的部分留到下次
					return true;
				} else if (taken) { // 交还给子View
					taken = false;
					// A fresh DOWN lets the child begin its own gesture from this point.
					MotionEvent down = MotionEvent.obtain(ev);
					down.setAction(MotionEvent.ACTION_DOWN);
					super.dispatchTouchEvent(down);
					down.recycle();
				}
				break;
			default:
				// An UP or any other event after a takeover reaches the children as a cancel.
				if (taken) {
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void scrollTo(int x, int y) {
		// Clamped to 0..maxY, so with maxY 500 a request for 600 scrolls to 500.
		y = Math.max(0, Math.min(y, maxY));
		super.scrollTo(x, y);
		if (onScrollListener != null && maxY > 0) {
			onScrollListener.onScroll(y, maxY);
		}
	}
}
