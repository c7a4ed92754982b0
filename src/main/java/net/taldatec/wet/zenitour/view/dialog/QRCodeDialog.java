/*
 * A full-screen dialog that shows a QR code for the current user. When it is created, it puts the
 * user's id into a JSON object and encodes its text as a QR bitmap. It then overlays the app icon
 * as a logo and sets the result on the image view. Tapping the close button or the main area
 * dismisses it.
 */
package net.taldatec.wet.zenitour.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.zxing.encoding.EncodingHandler;

import org.json.JSONObject;

public class QRCodeDialog extends Dialog implements View.OnClickListener {
    private Activity context;

    public QRCodeDialog(Activity context) {
        super(context, R.style.dialog_full);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_qrcode);
        findViewById(R.id.dialog_close).setOnClickListener(this);
        findViewById(R.id.dialog_main).setOnClickListener(this);
        try {
            JSONObject jsonObject = new JSONObject();
            // The payload is a one-key JSON object, so the encoded text has the form
            // {"zenitour_userid":<id>}.
            jsonObject.put("zenitour_userid", CommonData.user._id);
            // 900 is passed as the size argument to the encoder.
            Bitmap bitmap = EncodingHandler.createQRCode(jsonObject.toString(), 900);
            Bitmap logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
            Bitmap newBitmap = EncodingHandler.addLogo(bitmap, logo);
            ((ImageView) findViewById(R.id.qrcode_two)).setImageBitmap(newBitmap);
        } catch (Exception e) {
            // Any failure while building the image is printed and the image view is left without a
            // bitmap, but the dialog still opens.
            e.printStackTrace();
        }
        init();
    }

    public void init() {
    }

    @Override
    public void onClick(View view) {
        // Both registered views dismiss the dialog and nothing else.
        if (view.getId() == R.id.dialog_close) {
            dismiss();
        } else if (view.getId() == R.id.dialog_main) {
            dismiss();
        }
    }
}
