/*
 * Process-wide singleton around the TLS account helper: string-account registration is passed
 * straight to TLSAccountHelper and its return code is handed back, and an error number is kept for
 * callers to record.
 */
package com.tencent.qcloud.tlslibrary.service;

import tencent.tls.platform.TLSAccountHelper;
import tencent.tls.platform.TLSStrAccRegListener;

/**
 * 腾讯登录服务(TLS)的封装
 */
public class TLSService {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static TLSService instance = new TLSService();
    /**
     * Holds -1 until setLastErrno is first called.
     */
    private int lastErrno = -1;

    public static TLSService getInstance() {
        return instance;
    }

    /**
     * 注册字符串帐号
     */
    public int TLSStrAccReg(String account, String password, TLSStrAccRegListener listener) {
        return TLSAccountHelper.getInstance().TLSStrAccReg(account, password, listener);
    }

    public void setLastErrno(int errno) {
        lastErrno = errno;
    }
}
