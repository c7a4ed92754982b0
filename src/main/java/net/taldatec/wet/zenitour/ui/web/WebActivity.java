/*
 * Hosts a web page in a WebView. The page address comes from the launching Intent, and the WebView
 * is set up for JavaScript, DOM storage and geolocation. Pull-to-refresh reloads the same url.
 * Page scripts use a JavaScript bridge to change the title text or ask for an image. An image
 * request stores a callback name and shows PhotoDialog. onActivityResult then re-encodes the
 * picture with ImageUtils.bitmap2File and passes it to upload. upload gives the server's reply to
 * the page by loading a javascript: URL that calls the stored callback. The back key and the title
 * back button walk the web history before finishing.
 */
package net.taldatec.wet.zenitour.ui.web;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.ImageUtils;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.view.dialog.PhotoDialog;

import org.json.JSONObject;

public class WebActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Page to load, taken from the "url" extra; onRefresh loads it again.
     */
    private String url;
    private WebView webView;

    private String loginurl;
    /**
     * Name of the page's JavaScript function to call with the upload result; ShowUpload sets it
     * and the upload reply reads it.
     */
    private String callback;

    /**
     * When true, onCreate skips the first load and onResume switches the refresh state on each
     * time the activity resumes.
     */
    private boolean onResumeRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);

        url = getIntent().getStringExtra("url");
        onResumeRefresh = getIntent().getBooleanExtra("onResumeRefresh", false);
        String title = getIntent().getStringExtra("title");
        // With no title extra, the whole title bar is hidden.
        if (TextUtils.isEmpty(title)) {
            findViewById(R.id.title).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webview);
        setRefreshView(webView);
        webView.setWebViewClient(new WebViewClient() {
            // Ends both the pull-to-refresh indicator and any progress dialog once a page
            // finishes, which also covers the progress shown by upload.
            public void onPageFinished(WebView view, String url) {
                setRefreshing(false);
                WebActivity.this.dismissProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });
        // Methods marked @JavascriptInterface are called from page scripts on a WebView background
        // thread, so their UI work is posted to handler.
        webView.addJavascriptInterface(new BaseJavaScript(context) {

            @JavascriptInterface
            public void share(String logoUrl, String mTitle, String url,
                              String mContent) {

            }

            @JavascriptInterface
            public void title(final String title) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
                    }
                });
            }

            @JavascriptInterface
            public void ShowUpload(String callback) {
                // Stores the callback name for the later upload reply, then shows PhotoDialog on
                // the UI thread.
                WebActivity.this.callback = callback;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new PhotoDialog(context).show();
                    }
                });
            }

        }, BaseJavaScript.JS_INTERFACE_OBJECT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不使用缓存
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Geolocation permission data is kept in the app-private "database" directory.
        String diskCacheDir = getApplicationContext()
                .getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(diskCacheDir);
        webSettings.setDomStorageEnabled(true);
        // Set web view chromeclient
        webView.setWebChromeClient(new LocationPromptChromeClient(context));

        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Load Page
        if (!onResumeRefresh) {
            // Skipped when onResumeRefresh is set; see onResume.
            webView.loadUrl(url);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 10) {
                // Request 10 loads the loginurl path against a fixed host.
                webView.loadUrl("http://mp2.rental-portal.example:80" + loginurl);
            } else if (requestCode == 1) {
                // Request 1 reads the picture from the fixed path PhotoDialog.mFilePath +
                // mFileName + ".jpg", creating an empty file there if none exists.
                File picture = new File(PhotoDialog.mFilePath
                        + PhotoDialog.mFileName + ".jpg");
                if (!picture.exists()) {

                    try {
                        picture.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String path = PhotoDialog.mFilePath + PhotoDialog.mFileName
                        + ".jpg";
                // Re-encodes the picture into a file named release_ plus the current time in
                // milliseconds, then uploads the path bitmap2File returns.
                path = ImageUtils.bitmap2File(path, "release_"
                        + String.valueOf(new Date().getTime()) + ".jpg");
                upload(new File(path));
            } else if (requestCode == 2) {
                if (data != null) {
                    try {
                        // Request 2 carries a URI in the Intent, and its file path is looked up
                        // through the MediaStore DATA column.
                        Uri originalUri = data.getData();
                        String path;

                        try {
                            String[] proj = {MediaStore.Images.Media.DATA};
                            Cursor cursor = context.managedQuery(originalUri,
                                    proj, null, null, null);
                            int column_index = cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.moveToFirst();
                            path = cursor.getString(column_index);
                        } catch (Exception e) {
                            e.printStackTrace();
                            path = originalUri.toString()
                                    .replace("file://", "").replace("content:/", "");
                        }
                        path = ImageUtils.bitmap2File(path, "release_"
                                + String.valueOf(new Date().getTime()) + ".jpg");
                        upload(new File(path));

                    } catch (Exception e) {

                        e.printStackTrace();
                        // Any failure while reading or converting the picked image ends in a short
                        // toast instead of an upload.
                        Toast.makeText(context, "图片读取失败", Toast.LENGTH_SHORT).show();

                    }

                }
            }
        }
    }

    /**
     * Posts the image to the server's /api endpoint with method yc.base.uploadimg and the
     * logged-in user's id, keeping progress shown until the reply arrives.
     */
    private void upload(File file) {
        Map<String, Object> params = new HashMap<>();
        params.put("method", "yc.base.uploadimg");
        params.put("userid", CommonData.user._id);
        params.put("file", file);

        context.showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api", params, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
            }

            @Override
            public boolean onResult(String url, JSONObject jsonObject, AjaxStatus status) throws Exception {
                // All reply handling happens in onResult, which dismisses the progress first;
                // onComplete is left empty.
                context.dismissProgress();
                // Only an HTTP 200 with a JSON body reaches the page; anything else shows a
                // network-error toast, and the page callback is not called.
                if (status.getCode() == 200 && jsonObject != null) {
                    JSONObject head = jsonObject.optJSONObject("head");
                    // A missing head code reads as -10000, and body is taken as the image path
                    // only when the code is 1. Example: with callback cb, code 1, msg ok and body
                    // /img/a.jpg, the page gets javascript:cb(1, "ok", "/img/a.jpg");
                    int code = head.optInt("code", -10000);
                    String imgPath = "";
                    if (code == 1) {
                        imgPath = jsonObject.optString("body", "");
                    }
                    // Server values are quoted as JS string literals
                    final String mCallBackStr = "javascript:"
                            + callback + "("
                            + code + ", "
                            + JSONObject.quote(head.optString("msg")) + ", "
                            + JSONObject.quote(imgPath) + ");";
                    webView.loadUrl(mCallBackStr);
                } else {
                    Toast.makeText(context,
                            "网络异常，请稍后重试",
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
    }

    @Override
    protected void onRefresh() {
        webView.loadUrl(url);
    }

    @Override
    protected void onResume() {
        // Resumes the WebView along with the activity; onPause pauses it again.
        webView.onResume();
        super.onResume();
        if (onResumeRefresh) {
            setRefreshing(true);
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops any load and releases the WebView before the activity is torn down, so webView
        // must not be used after this.
        webView.stopLoading();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Back walks the WebView history and finishes only when there is none; every other key
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlelayout_left_btn:
                // The title back button behaves like the back key.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                break;
        }

    }

}
