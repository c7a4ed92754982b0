/*
 * Base fragment that borrows progress display from its host BaseActivity and drives
 * pull-to-refresh through a RefreshHelper, whose callbacks forward to the overridable onRefresh
 * and onLoadingMore.
 */
package net.taldatec.wet.zenitour.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {

	protected BaseActivity context;
	private final RefreshHelper refreshHelper = new RefreshHelper(new RefreshHelper.Callback() {
		@Override
		public void onRefresh() {
			BaseFragment.this.onRefresh();
		}

		@Override
		public void onLoadingMore() {
			BaseFragment.this.onLoadingMore();
		}
	});

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException when the host is not a BaseActivity. showProgress and
		// dismissProgress use this field, so they must not be called before onAttach.
		this.context = (BaseActivity) context;
	}

	public void showProgress() {
		context.showProgress();
	}

	public void dismissProgress() {
		context.dismissProgress();
	}

	protected void setRefreshView(View view) {
		refreshHelper.setRefreshView(view);
	}

	/** true: 显示刷新并调用onRefresh(); false: 停止刷新 */
	protected void setRefreshing(boolean refreshing) {
		refreshHelper.setRefreshing(refreshing);
	}

	protected void setLoadMoreEnbled(boolean enabled) {
		refreshHelper.setLoadMoreEnbled(enabled);
	}

	protected void onRefresh() {
	}

	protected void onLoadingMore() {
	}
}
