/*
 * Round avatar view that adds nothing to SelectableRoundedImageView; it exposes only the
 * two-argument constructor that layout inflation uses.
 */
package com.tencent.qcloud.ui;

import android.content.Context;
import android.util.AttributeSet;

import net.taldatec.wet.zenitour.view.SelectableRoundedImageView;

/**
 * 圆形头像, 与SelectableRoundedImageView相同
 */
public class CircleImageView extends SelectableRoundedImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
