/*
 * A full-screen two-button dialog built from a title, optional content text and button labels
 * passed to the constructor. onCreate fills the views once. The content line is hidden when its
 * text is empty, and the right button is hidden when its label is empty. Each button dismisses the
 * dialog and then runs its own callback, if one was given. Tapping the main area closes the dialog
 * only while canClose is true.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;

/**
 * 对话框、按钮可关闭封装
 *
 */
public class VersionDialog extends Dialog implements View.OnClickListener {
    private Activity context;
    private String title;
    private String content;
    private String leftStr;
    private String rightStr;
    private View.OnClickListener rightClick;
    private View.OnClickListener leftClick;
    private int resId;
    /**
     * Defaults to true, so the dialog closes on a tap of the main area unless setCanClose(false)
     * is called.
     */
    private boolean canClose = true;

    public VersionDialog(Activity context, int resId, String title, String content, String leftStr, String rightStr, View.OnClickListener leftClick, View.OnClickListener rightClick) {
        super(context, R.style.dialog_full);
        this.context = context;
        this.resId = resId;
        this.title = title;
        this.content = content;
        this.leftStr = leftStr;
        this.rightStr = rightStr;
        this.leftClick = leftClick;
        this.rightClick = rightClick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_dialog);
        findViewById(R.id.dialog_left_btn).setOnClickListener(this);
        findViewById(R.id.dialog_right_btn).setOnClickListener(this);
        findViewById(R.id.dialog_main).setOnClickListener(this);
        ((TextView) findViewById(R.id.dialog_title_tv)).setText(title);
        // Null or empty content hides the text view entirely, so the layout collapses around the
        // title.
        if (!TextUtils.isEmpty(content)) {
            ((TextView) findViewById(R.id.dialog_content_tv)).setText(content);
            findViewById(R.id.dialog_content_tv).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.dialog_content_tv)).setText(content);
            findViewById(R.id.dialog_content_tv).setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.dialog_left_btn)).setText(leftStr);
        // An empty right label leaves a one-button dialog, and that button's callback can never
        // fire.
        if (TextUtils.isEmpty(rightStr)) {
            findViewById(R.id.dialog_right_btn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.dialog_right_btn).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.dialog_right_btn)).setText(rightStr);
        }
        init();
    }

    public void init() {
        // 处理按钮状态/文本等等
    }

    /**
     * The value is checked at click time, so it may be changed even while the dialog is showing.
     */
    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    @Override
    public void onClick(View view) {
        // Only the main area follows canClose; both buttons always dismiss.
        if (view.getId() == R.id.dialog_main) {
            if (canClose) {
                dismiss();
            }
        } else if (view.getId() == R.id.dialog_left_btn) {
            // The dialog is dismissed before the callback runs, and a null callback just closes
            // it.
            dismiss();
            if (leftClick != null) {
                leftClick.onClick(view);
            }
        } else if (view.getId() == R.id.dialog_right_btn) {
            dismiss();
            if (rightClick != null) {
                rightClick.onClick(view);
            }
        }
    }
}
