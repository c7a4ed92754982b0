/*
 * Fragment version of the web screen. It reads url, showtitle and title from its arguments and
 * loads the url into a WebView set up much like WebActivity's. Pull-to-refresh reloads that same
 * url. Its JavaScript bridge only lets the page replace the title text. Hosts can call refresh()
 * to switch the refresh state on or refresh(String) to show another page. refresh(String) leaves
 * url unchanged, so a later pull-to-refresh returns to the argument url.
 */
package net.taldatec.wet.zenitour.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;

public class WebFragment extends BaseFragment implements View.OnClickListener {

    private String url;
    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.web, null);
        // Arguments are required; at least "url" must be set.
        url = getArguments().getString("url");
        // The title bar shows unless showtitle is explicitly false, and the title text is set only
        // when it shows.
        boolean showtitle = getArguments().getBoolean("showtitle", true);
        if (!showtitle) {
            v.findViewById(R.id.title).setVisibility(View.GONE);
        } else {
            String title = getArguments().getString("title");
            ((TextView) v.findViewById(R.id.titlelayout_title_tv)).setText(title);
        }
        v.findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        v.findViewById(R.id.titlelayout_left_btn).setVisibility(View.GONE);
        webView = (WebView) v.findViewById(R.id.webview);
        setRefreshView(webView);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Ends the refresh indicator and the host's progress when a page finishes.
                setRefreshing(false);
                WebFragment.this.context.dismissProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        webView.addJavascriptInterface(new BaseJavaScript(context) {

            // Called from page scripts off the UI thread, so the text change is posted to the
            // host's handler.
            @JavascriptInterface
            public void title(final String title) {
                context.handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ((TextView) v.findViewById(R.id.titlelayout_title_tv)).setText(title);
                    }
                });
            }

        }, BaseJavaScript.JS_INTERFACE_OBJECT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        // Geolocation permission data is kept in the app-private "database" directory.
        String diskCacheDir = context.getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(diskCacheDir);
        webSettings.setDomStorageEnabled(true);
        // Set web view chromeclient
        webView.setWebChromeClient(new LocationPromptChromeClient(context));
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Load Page
        webView.loadUrl(url);
        return v;
    }

    public void refresh() {
        // Only switches the refresh state on through BaseFragment; it does not load anything
        // itself.
        this.setRefreshing(true);
    }

    public void refresh(String url) {
        webView.loadUrl(url);
    }

    @Override
    protected void onRefresh() {
        // Always loads the argument url, even after refresh(String) has shown another page.
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                // Finishes the host activity; the left button is hidden in onCreateView.
                context.finish();
                break;
        }

    }

}
