/*
 * Settings screen. It inflates its layout, puts the title text in the title bar and makes the
 * bar's left button close the activity.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;

/**
 * 设置 (我的 - 设置)
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("设置");
        // The left button only finishes this activity.
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
