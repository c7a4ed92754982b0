/*
 * Lets page JavaScript drive its hosting activity through methods marked with
 * @JavascriptInterface. Calls can finish the activity, show or hide its progress display, place a
 * phone call through TakePhoneMessage, or open a new WebActivity for a url. Every call except tel
 * does nothing while the activity is null.
 */
package net.taldatec.wet.zenitour.ui.web;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.util.TakePhoneMessage;

/**
 * Js and java invocation interface base class
 */
public class BaseJavaScript {
    public static final String JS_INTERFACE_OBJECT = "YcClient";

    /**
     * May be null, so each bridge method except tel checks it first.
     */
    private BaseActivity activity = null;

    /**
     * The constructor
     */
    public BaseJavaScript(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Exit the current virtual interface
     */
    @JavascriptInterface
    public void close() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Shows the progress
     */
    @JavascriptInterface
    public void showProgress() {
        if (activity != null) {
            activity.showProgress();
        }
    }

    //主动触拨打电话
    @JavascriptInterface
    public void tel(String tel) {
        // There is no null check here, so a null activity or number goes to takePhone unchanged.
        TakePhoneMessage.takePhone(activity, tel);
    }

    /**
     * Close the progress
     */
    @JavascriptInterface
    public void dismissProgress() {
        if (activity != null) {
            activity.dismissProgress();
        }
    }

    /**
     * Shows popover
     *
     * @param url   link address
     * @param title title
     */
    @JavascriptInterface
    public void ShowPop(String url, String title) {
        if (activity != null && url != null) {
            // A null url opens nothing, but a null title is still added as the "title" extra.
            activity.startActivity(new Intent(activity, WebActivity.class).putExtra("url", url).
                    putExtra("title", title));
        }
    }

    /**
     * Same as the two-argument version, except that no "title" extra is added.
     */
    @JavascriptInterface
    public void ShowPop(String url) {
        if (activity != null && url != null) {
            activity.startActivity(new Intent(activity, WebActivity.class).putExtra("url", url));
        }
    }

}
