/*
 * Callbacks a conversation-list screen implements, so a presenter can deliver the conversation
 * list, the newest message of each conversation and group info changes, and can ask for a redraw.
 */
package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;

import java.util.List;

/**
 * 会话列表界面
 */
public interface ConversationView {

    void initView(List<TIMConversation> conversationList);

    /**
     * 会话的最新消息
     */
    void updateMessage(TIMMessage message);

    void updateFriendshipMessage();

    void removeConversation(String identify);

    void updateGroupInfo(TIMGroupCacheInfo info);

    void refresh();
}
