/*
 * A loading dialog that inflates its layout in the constructor, installs it in onCreate and clears
 * the window background so only that layout shows. It records whether it is showing in a flag that
 * show sets and dismiss clears, and callers query it through isDialogShow instead of the platform
 * state.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.util.SystemBarHelper;

public class ProgressDialog extends AlertDialog {
    /**
     * Set only by show and dismiss, so it reflects calls made through this class.
     */
    boolean isShow = false;
    private View layout;
    private ImageView tipsprogerss_show;
    private TextView msgTextView;

    public ProgressDialog(Context context) {
        super(context, R.style.loading_dialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = inflater.inflate(R.layout.progress_dialog, null);
    }

    @Override
    public void dismiss() {
        try {
            // The flag is cleared before the platform dismiss, so it reads false even when that
            // call throws and the exception is printed.
            isShow = false;
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout comes from the constructor's inflation, so every onCreate reuses the same
        // view tree.
        setContentView(layout);
        SystemBarHelper.immersiveStatusBar(getWindow());
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public boolean isDialogShow() {
        return isShow;
    }

    @Override
    public void show() {
        isShow = true;
        super.show();
    }

}
