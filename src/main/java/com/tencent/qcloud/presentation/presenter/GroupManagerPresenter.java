/*
 * Thin layer over the IM SDK group managers. Static methods create, join and dismiss groups and
 * hand the caller's callback straight to the SDK. Instance methods read pending join requests and
 * invitations, and report them to the view given to the constructor. Marking them read converts
 * millisecond timestamps to seconds.
 */
package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;

import java.util.List;

/**
 * 群管理逻辑: 建群, 申请入群, 解散群, 入群申请和邀请
 */
public class GroupManagerPresenter {

    private GroupManageMessageView view;

    public GroupManagerPresenter(GroupManageMessageView view) {
        this.view = view;
    }

    /**
     * 创建群
     *
     * @param introduction 群简介, 本应用中为JSON(type, createby, desc, familyCode...)
     * @param callBack     成功时返回群id
     */
    public static void createGroup(String name, String type, List<String> members, String introduction, TIMValueCallBack<String> callBack) {
        // The SDK takes its arguments in a different order (type, members, name, introduction)
        // than this method's parameters.
        TIMGroupManager.getInstance().createGroup(type, members, name, introduction, callBack);
    }

    public static void applyJoinGroup(String groupId, String reason, TIMCallBack callBack) {
        TIMGroupManager.getInstance().applyJoinGroup(groupId, reason, callBack);
    }

    public static void dismissGroup(String groupId, TIMCallBack callBack) {
        // Dismissing maps to the SDK's deleteGroup; the callback only reports success or failure.
        TIMGroupManager.getInstance().deleteGroup(groupId, callBack);
    }

    /**
     * 获取群管理消息(入群申请和邀请)
     */
    public void getGroupManageMessage(int pageSize) {
        // pageSize goes to the SDK unchanged. Failures are ignored, so the view is not called on
        // error.
        TIMGroupManagerExt.getInstance().getGroupPendencyList(pageSize, new TIMValueCallBack<List<TIMGroupPendencyItem>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMGroupPendencyItem> items) {
                view.onGetGroupManageMessage(items);
            }
        });
    }

    /**
     * 获取最近一条群管理消息和未读数
     */
    public void getGroupManageLastMessage() {
        // A page size of 1 fetches just one item. The unread count is then requested inside the
        // success handler, so both reach onGetGroupManageLastMessage together, with null when the
        // page is empty.
        TIMGroupManagerExt.getInstance().getGroupPendencyList(1, new TIMValueCallBack<List<TIMGroupPendencyItem>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(final List<TIMGroupPendencyItem> items) {
                TIMGroupManagerExt.getInstance().getGroupPendencyUnreadCount(new TIMValueCallBack<Long>() {
                    @Override
                    public void onError(int code, String desc) {
                    }

                    @Override
                    public void onSuccess(Long unread) {
                        view.onGetGroupManageLastMessage(items.isEmpty() ? null : items.get(0), unread);
                    }
                });
            }
        });
    }

    /**
     * 设置群管理消息已读, timestamp为秒(毫秒也可, 会换算)
     */
    public void readGroupManageMessage(long timestamp, TIMCallBack callBack) {
        // Same conversion as the friendship variant: a value above 100000000000, such as
        // 1500000000000, becomes 1500000000 seconds. Smaller values pass as they are.
        TIMGroupManagerExt.getInstance().reportGroupPendency(timestamp > 100000000000L ? timestamp / 1000 : timestamp, callBack);
    }
}
