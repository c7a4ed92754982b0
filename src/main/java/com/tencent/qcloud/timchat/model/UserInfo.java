/*
 * Singleton that exposes the id of the user logged into the IM SDK. It reads TIMManager again on
 * each call, so it reflects logins and logouts that happen after startup.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMManager;

/**
 * 当前登录的IM用户
 */
public class UserInfo {

    private static UserInfo instance = new UserInfo();

    public static UserInfo getInstance() {
        return instance;
    }

    /**
     * IM帐号(即用户_id), 未登录时为""
     */
    public String getId() {
        return TIMManager.getInstance().getLoginUser();
    }
}
