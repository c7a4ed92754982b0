/*
 * Results of adding, deleting and regrouping friends, each reported as a friendship status.
 * FriendshipManagerPresenter.delFriend calls onDelFriend.
 */
package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.ext.sns.TIMFriendStatus;

/**
 * 好友关系链管理界面
 */
public interface FriendshipManageView {

    void onAddFriend(TIMFriendStatus status);

    void onDelFriend(TIMFriendStatus status);

    void onChangeGroup(TIMFriendStatus status, String userID);
}
