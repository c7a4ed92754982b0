/*
 * Answers a page's location request by showing a dialog that names the requesting origin. The deny
 * and allow buttons answer the WebView's callback with false or true. Passing false as the retain
 * flag means the choice is not remembered, so the page is asked again next time.
 */
package net.taldatec.wet.zenitour.ui.web;

import android.app.Activity;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

/**
 * 网页请求位置时问过用户才给, 不记住; WebActivity和WebFragment共用
 */
class LocationPromptChromeClient extends WebChromeClient {
    private final Activity context;

    LocationPromptChromeClient(Activity context) {
        this.context = context;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,
                                                   final GeolocationPermissions.Callback callback) {
        // The callback is answered from the button listeners, not here.
        new CommonDialog(context, R.drawable.icon_wh_dialog, origin + " 请求获取您的位置", null, "拒绝", "允许", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.invoke(origin, false, false);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.invoke(origin, true, false);
            }
        }).show();
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }
}
