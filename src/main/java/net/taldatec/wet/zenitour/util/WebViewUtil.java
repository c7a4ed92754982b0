/*
 * Shows an HTML string in a WebView with JavaScript turned on.
 */
package net.taldatec.wet.zenitour.util;

import android.content.Context;
import android.webkit.WebView;

public class WebViewUtil {

	/** 显示富文本html */
	public static void seWebView(Context context, WebView webView, String html) {
		webView.getSettings().setJavaScriptEnabled(true);
		// With a null base URL relative links have nothing to resolve against; null html loads an
		// empty page.
		webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
	}
}
