package com.tencent.qcloud.timchat.model;

/**
 * 新朋友列表的一项(好友请求, 群申请/邀请, 家庭群邀请), 按时间新的在前
 */
public abstract class BaseFuture implements Comparable<BaseFuture> {

    /** 时间, 秒 */
    public long addTime;

    @Override
    public int compareTo(BaseFuture another) {
        return Long.compare(another.addTime, addTime);
    }
}
