/*
 * Wraps the IM SDK friendship extension. It reads pending friend requests and their unread count
 * and hands them to a message view, and it deletes friends, removes ids from the blacklist, and
 * accepts or refuses requests. Instance methods report to whichever of the two views the
 * constructor received; the other view field stays null. Static methods pass the caller's callback
 * straight to the SDK. Failures of the listing calls are swallowed, so the view hears nothing when
 * they fail.
 */
package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendStatus;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipManageView;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;

import java.util.Collections;
import java.util.List;

/**
 * 好友关系链逻辑: 好友请求, 同意/拒绝, 删除好友, 黑名单
 */
public class FriendshipManagerPresenter {

    /**
     * Set only by the first constructor and read by the listing methods.
     */
    private FriendshipMessageView friendshipMessageView;
    /**
     * Set only by the second constructor and read by delFriend.
     */
    private FriendshipManageView friendshipManageView;

    public FriendshipManagerPresenter(FriendshipMessageView view) {
        friendshipMessageView = view;
    }

    public FriendshipManagerPresenter(FriendshipManageView view) {
        friendshipManageView = view;
    }

    /**
     * 获取好友关系链消息(收到的, 发出的, 已决的)
     */
    public void getFriendshipMessage() {
        // onError is empty, so on failure onGetFriendshipMessage is never called.
        TIMFriendshipManagerExt.getInstance().getFutureFriends(new TIMValueCallBack<List<TIMFriendFutureItem>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMFriendFutureItem> items) {
                friendshipMessageView.onGetFriendshipMessage(items);
            }
        });
    }

    /**
     * 获取最近一条关系链消息和未读数
     */
    public void getFriendshipLastMessage() {
        TIMFriendshipManagerExt.getInstance().getFutureFriends(new TIMValueCallBack<List<TIMFriendFutureItem>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(final List<TIMFriendFutureItem> items) {
                // The unread count is fetched only after the list arrives, so the view gets both
                // values in one call. The first item of the list is passed, or null when the list
                // is empty. An error in either request skips the view call.
                TIMFriendshipManagerExt.getInstance().getPendencyUnreadCount(new TIMValueCallBack<Long>() {
                    @Override
                    public void onError(int code, String desc) {
                    }

                    @Override
                    public void onSuccess(Long unread) {
                        friendshipMessageView.onGetFriendshipLastMessage(items.isEmpty() ? null : items.get(0), unread);
                    }
                });
            }
        });
    }

    /**
     * 设置好友关系链消息已读, timestamp为秒(毫秒也可, 会换算)
     */
    public void readFriendshipMessage(long timestamp) {
        // A value above 100000000000 is taken as milliseconds and divided by 1000. For example,
        // 1500000000000 becomes 1500000000, while 1500000000 passes unchanged. The null callback
        // means the outcome is not reported.
        TIMFriendshipManagerExt.getInstance().pendencyReport(timestamp > 100000000000L ? timestamp / 1000 : timestamp, null);
    }

    public void delFriend(String id) {
        // Deletes a single id. On error the view gets TIM_FRIEND_STATUS_UNKNOWN; on success it
        // gets the status of the first result.
        TIMFriendshipManagerExt.getInstance().delFriend(Collections.singletonList(id), new TIMValueCallBack<List<TIMFriendResult>>() {
            @Override
            public void onError(int code, String desc) {
                friendshipManageView.onDelFriend(TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN);
            }

            @Override
            public void onSuccess(List<TIMFriendResult> results) {
                friendshipManageView.onDelFriend(results.get(0).getStatus());
            }
        });
    }

    /**
     * Static pass-through: the caller's callback receives the SDK result directly.
     */
    public static void delBlackList(List<String> ids, TIMValueCallBack<List<TIMFriendResult>> callBack) {
        TIMFriendshipManagerExt.getInstance().delBlackList(ids, callBack);
    }

    /**
     * 同意好友请求
     */
    public static void acceptFriendRequest(String identify, TIMValueCallBack<TIMFriendResult> callBack) {
        // The true flag is the only thing that distinguishes this from refuseFriendRequest.
        TIMFriendshipManagerExt.getInstance().addFriendResponse(identify, true, callBack);
    }

    /**
     * 拒绝好友请求
     */
    public static void refuseFriendRequest(String identify, TIMValueCallBack<TIMFriendResult> callBack) {
        TIMFriendshipManagerExt.getInstance().addFriendResponse(identify, false, callBack);
    }
}
