/*
 * Wraps an SDK pending-friend item for the new-friends list. It copies the item's type and add
 * time, and prefers the locally stored contact's avatar and nickname over the item's own profile.
 * Each avatar or name lookup opens a new UserDao query.
 */
package com.tencent.qcloud.timchat.model;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFutureFriendType;

import net.taldatec.wet.zenitour.ui.im.db.UserDao;

/**
 * 好友请求
 */
public class FriendFuture extends BaseFuture {

    private TIMFriendFutureItem futureItem;
    /**
     * Kept apart from futureItem so setType can change the displayed state without touching the
     * SDK item.
     */
    private TIMFutureFriendType type;

    public FriendFuture(TIMFriendFutureItem item) {
        futureItem = item;
        type = item.getType();
        // Feeds BaseFuture's newest-first ordering.
        addTime = item.getAddTime();
    }

    private EaseUser contact() {
        return new UserDao().getContactById(getIdentify());
    }

    public String getAvatar() {
        EaseUser user = contact();
        // The local contact's avatar wins whenever it is non-null; otherwise the SDK profile's
        // face URL is used.
        return user != null && user.getAvatar() != null ? user.getAvatar() : futureItem.getProfile().getFaceUrl();
    }

    public String getName() {
        EaseUser user = contact();
        // Fallback order: local nickname, then the SDK profile nickname, then the raw identifier.
        // Null and empty strings are both skipped.
        if (user != null && user.getNickname() != null && !user.getNickname().isEmpty()) {
            return user.getNickname();
        }
        String nick = futureItem.getProfile().getNickName();
        return nick == null || nick.isEmpty() ? getIdentify() : nick;
    }

    public String getMessage() {
        return futureItem.getAddWording();
    }

    public String getIdentify() {
        return futureItem.getIdentifier();
    }

    public TIMFutureFriendType getType() {
        return type;
    }

    public void setType(TIMFutureFriendType type) {
        this.type = type;
    }
}
