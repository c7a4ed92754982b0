/*
 * Pull-to-refresh and load-more logic for BaseFragment. setRefreshView wraps a view in a
 * SwipeRefreshLayout and, for list views, also watches scrolling. A user swipe and
 * setRefreshing(true) both reach Callback.onRefresh. Reaching the end of the list calls
 * onLoadingMore once, and setRefreshing(false) re-arms it.
 */
package net.taldatec.wet.zenitour.base;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * 下拉刷新和上拉加载更多, BaseActivity和BaseFragment共用
 */
class RefreshHelper {

	interface Callback {
		void onRefresh();

		void onLoadingMore();
	}

	private final Callback callback;
	private SwipeRefreshLayout refreshLayout;
	private boolean loadMoreEnabled;
	private boolean loadingMore;

	RefreshHelper(Callback callback) {
		this.callback = callback;
	}

	/** 把view包进下拉刷新控件, 列表滑到底部时加载更多 */
	void setRefreshView(View view) {
		// The wrapper takes the view's old index and layout params in its parent, so the
		// surrounding layout is unchanged. With no parent, the view is only wrapped and the
		// wrapper is left unattached.
		ViewGroup parent = (ViewGroup) view.getParent();
		refreshLayout = new SwipeRefreshLayout(view.getContext());
		if (parent != null) {
			int index = parent.indexOfChild(view);
			ViewGroup.LayoutParams params = view.getLayoutParams();
			parent.removeViewAt(index);
			parent.addView(refreshLayout, index, params);
		}
		refreshLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				callback.onRefresh();
			}
		});
		// Replaces any scroll listener already set on the list.
		if (view instanceof AbsListView) {
			((AbsListView) view).setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView v, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView v, int first, int visible, int total) {
					// Example: first=15, visible=5, total=20 gives 20>=20, so load-more fires.
					// loadingMore then blocks repeats until setRefreshing(false); an empty list
					// (total 0) never fires.
					if (loadMoreEnabled && !loadingMore && total > 0 && first + visible >= total) {
						loadingMore = true;
						callback.onLoadingMore();
					}
				}
			});
		}
	}

	void setRefreshing(boolean refreshing) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(refreshing);
		}
		if (refreshing) {
			callback.onRefresh();
		} else {
			loadingMore = false;
		}
	}

	void setLoadMoreEnbled(boolean enabled) {
		loadMoreEnabled = enabled;
	}
}
