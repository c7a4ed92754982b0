/*
 * Base screen that registers itself with the app-wide activity list while alive. It offers a
 * loading dialog that any thread can show or hide by posting to the main thread, and forwards
 * pull-to-refresh and load-more events from a helper to overridable hooks.
 */
package net.taldatec.wet.zenitour.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.view.dialog.ProgressDialog;

public class BaseActivity extends FragmentActivity {

	protected BaseActivity context;
	/**
	 * Bound to the main looper, so posted runnables touch views on the UI thread whichever thread
	 * posted them.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());
	protected ProgressDialog progressDialog;
	/**
	 * Set first in onDestroy, so subclasses can check it to ignore callbacks that arrive after the
	 * screen is gone.
	 */
	protected boolean isDestroy;
	private final RefreshHelper refreshHelper = new RefreshHelper(new RefreshHelper.Callback() {
		@Override
		public void onRefresh() {
			BaseActivity.this.onRefresh();
		}

		@Override
		public void onLoadingMore() {
			BaseActivity.this.onLoadingMore();
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		ActivityManager.getInstance().add(this);
	}

	@Override
	protected void onDestroy() {
		isDestroy = true;
		if (progressDialog != null) { // 立即关闭, 窗口不随页面泄漏
			progressDialog.dismiss();
		}
		ActivityManager.getInstance().removeActivity(this);
		super.onDestroy();
	}

	/** 显示加载框, 任何线程都可调用 */
	public void showProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A post can run after finish has been called; showing the dialog is skipped in
				// that case.
				if (isFinishing()) {
					return;
				}
				// Created lazily once and then reused; the isDialogShow check keeps repeated calls
				// from showing it twice.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
				}
				if (!progressDialog.isDialogShow()) {
					progressDialog.show();
				}
			}
		});
	}

	/** 关闭加载框, 任何线程都可调用 */
	public void dismissProgress() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});
	}

	protected void setRefreshView(int id) {
		setRefreshView(findViewById(id));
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
