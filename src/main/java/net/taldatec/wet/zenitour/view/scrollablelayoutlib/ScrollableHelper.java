/*
 * Reports whether the registered scrollable view is at its top. No container, or no view, counts
 * as top.
 */
package net.taldatec.wet.zenitour.view.scrollablelayoutlib;

import android.view.View;

/** 当前可滚动内容(ListView/ScrollView...)是否已到顶部 */
public class ScrollableHelper {

	public interface ScrollableContainer {
		View getScrollableView();
	}

	private ScrollableContainer container;

	public void setCurrentScrollableContainer(ScrollableContainer container) {
		this.container = container;
	}

	public boolean isTop() {
		View view = container == null ? null : container.getScrollableView();
		// canScrollVertically(-1) is false when the view cannot move further up.
		return view == null || !view.canScrollVertically(-1);
	}
}
