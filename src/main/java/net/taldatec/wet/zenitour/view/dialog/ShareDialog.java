/*
 * Bottom sheet that shares one title, text, image and link to WeChat Moments, WeChat chat, QZone
 * or Weibo, picked by which button is clicked. For the WeChat and Weibo targets the image is
 * loaded into a throwaway ImageView, and the share plus dismiss happen in the load callback. QZone
 * gets the image address directly, reports its result through uiListener, and the dialog closes at
 * once. If the WeChat or QQ client is missing, a notice dialog appears and the sheet stays open.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.util.thirdsdk.QQShareUtil;
import net.taldatec.wet.zenitour.util.thirdsdk.WBShareUtil;
import net.taldatec.wet.zenitour.util.thirdsdk.WeChatShareUtil;

public class ShareDialog extends Dialog implements View.OnClickListener {
    private TextView share1, share2, share3, share4;
    private LinearLayout mMainLayout;
    protected BaseActivity context;
    private String image;
    private String title;
    private String content;
    private String url;
    /**
     * Passed to the QQ share call; it turns the QQ SDK's error, complete and cancel callbacks into
     * toasts.
     */
    public IUiListener uiListener = new IUiListener() {

        @Override
        public void onError(UiError error) {
            Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(context, "分享取消", Toast.LENGTH_SHORT).show();
        }
    };

    public ShareDialog(BaseActivity context, String title, String content, String image, String url) {
        super(context, R.style.MyDialog);
        this.context = context;
        this.title = title;
        this.image = image;
        this.content = content;
        this.url = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);
        WindowManager manager = context.getWindowManager();
        Display d = manager.getDefaultDisplay();  //为获取屏幕宽、
        WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
        // Full display width combined with bottom gravity makes the dialog a sheet that spans the
        // screen at its bottom edge.
        p.width = d.getWidth();
        getWindow().setAttributes(p);
        getWindow().setGravity(Gravity.BOTTOM);
        // Tapping outside the sheet cancels it.
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        share1 = (TextView) findViewById(R.id.share1);
        share2 = (TextView) findViewById(R.id.share2);
        share3 = (TextView) findViewById(R.id.share3);
        share4 = (TextView) findViewById(R.id.share4);
        mMainLayout = (LinearLayout) findViewById(R.id.main_layout);
        // The onClick switch has no case for main_layout, so clicks on it fall through without any
        // action.
        mMainLayout.setOnClickListener(this);
        share1.setOnClickListener(this);
        share2.setOnClickListener(this);
        share3.setOnClickListener(this);
        share4.setOnClickListener(this);
        findViewById(R.id.dialog_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share1:
                // The WeChat client is checked before any image is loaded; if it is missing, a
                // notice dialog appears instead and nothing is shared.
                if (WeChatShareUtil.isInstallWX(context)) {
                    // Dismissal happens only inside the callback, so the sheet stays open until
                    // the image load reports back; the bitmap it delivers is passed on to WeChat
                    // as given.
                    SimpleImageLoader.display(context, new ImageView(context), image, 200, R.drawable.default_img, new BitmapAjaxCallback() {

                        @Override
                        protected void callback(String u, ImageView iv, Bitmap bm, AjaxStatus status) {
                            WeChatShareUtil.shareToWX(ShareDialog.this.context, WeChatShareUtil.WX_CIRCLE, ShareDialog.this.title, ShareDialog.this.content, ShareDialog.this.url, bm);
                            ShareDialog.this.dismiss();
                        }
                    });
                } else {
                    CommonDialog dialog = new CommonDialog(context, R.drawable.icon_sb_dialog, "请安装微信客户端", null, "我知道了", null, null, null);
                    dialog.show();
                }
                break;
            // Same flow as share1, except that the target is WX_MESSAGE instead of WX_CIRCLE.
            case R.id.share2:
                if (WeChatShareUtil.isInstallWX(context)) {
                    SimpleImageLoader.display(context, new ImageView(context), image, 200, R.drawable.default_img, new BitmapAjaxCallback() {

                        @Override
                        protected void callback(String u, ImageView iv, Bitmap bm, AjaxStatus status) {
                            WeChatShareUtil.shareToWX(ShareDialog.this.context, WeChatShareUtil.WX_MESSAGE, ShareDialog.this.title, ShareDialog.this.content, ShareDialog.this.url, bm);
                            ShareDialog.this.dismiss();
                        }
                    });
                } else {
                    CommonDialog dialog = new CommonDialog(context, R.drawable.icon_sb_dialog, "请安装微信客户端", null, "我知道了", null, null, null);
                    dialog.show();
                }
                break;
            case R.id.share3:
                if (QQShareUtil.isQQClientAvailable(context)) {
                    // QZone takes the image address rather than a bitmap, so nothing is preloaded
                    // and the sheet closes right after the call.
                    QQShareUtil.shareQZone(context, uiListener, title, content, url, image);
                    dismiss();
                } else {
                    CommonDialog dialog = new CommonDialog(context, R.drawable.icon_sb_dialog, "请安装QQ客户端", null, "我知道了", null, null, null);
                    dialog.show();
                }
                break;
            case R.id.share4:
                // No client check is done for this target, and this load call omits the 200
                // argument used by the WeChat branches.
                SimpleImageLoader.display(context, new ImageView(context), image, R.drawable.default_img, new BitmapAjaxCallback() {

                    @Override
                    protected void callback(String u, ImageView iv, Bitmap bm, AjaxStatus status) {
                        IWeiboShareAPI mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(ShareDialog.this.context, "YOUR_WEIBO_APP_KEY");
                        // Title and content are merged into a single text, for example "Lake(Nice
                        // view)".
                        WBShareUtil.shareWeiBo(mWeiboShareAPI, ShareDialog.this.context, ShareDialog.this.title + "(" + ShareDialog.this.content + ")", ShareDialog.this.url, bm);
                        ShareDialog.this.dismiss();
                    }
                });
                break;
            case R.id.dialog_close:
                dismiss();
                break;
        }
    }
}
