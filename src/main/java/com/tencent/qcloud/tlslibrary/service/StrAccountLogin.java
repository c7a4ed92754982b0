/*
 * Stores the Android Context given at construction, for string-account login.
 */
package com.tencent.qcloud.tlslibrary.service;

import android.content.Context;

/**
 * 字符串帐号登录; 本应用的IM登录见 net.taldatec.wet.zenitour.util.IMUtil
 */
public class StrAccountLogin {

    private Context context;

    public StrAccountLogin(Context context) {
        this.context = context;
    }
}
