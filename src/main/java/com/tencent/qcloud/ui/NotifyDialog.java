/*
 * Shows a yes/no confirmation whose message and OK action are handed in through show, not through
 * arguments. The fragment is retained across recreation to keep them, and Cancel only closes the
 * dialog.
 */
package com.tencent.qcloud.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * 确认对话框
 */
public class NotifyDialog extends DialogFragment {

    private String message;
    private DialogInterface.OnClickListener okListener;

    public void show(String message, FragmentManager manager, DialogInterface.OnClickListener okListener) {
        this.message = message;
        this.okListener = okListener;
        setRetainInstance(true); // 旋转屏幕时保留message和okListener
        show(manager, "NotifyDialog");
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null) {
            getDialog().setDismissMessage(null); // 保留的对话框不随旧界面关掉
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reads the fields set in show, so show must be called before the dialog is created.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("确定", okListener)
                .setNegativeButton("取消", null)
                .create();
    }
}
