/*
 * Loads the local conversation list into the view, then asks each conversation for its single
 * latest message. The view's refresh is called once every request has answered, whether it
 * succeeded or failed.
 */
package com.tencent.qcloud.timchat.ui;

import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;

import java.util.List;

/**
 * 会话列表: 取本地会话和每个会话的最新消息
 */
public class ConversationPresenter {

    private ConversationView view;

    public ConversationPresenter(ConversationView view) {
        this.view = view;
    }

    /**
     * view.initView(会话列表), 然后每个会话的最新消息到view.updateMessage, 全部到齐后view.refresh()
     */
    public void getConversation() {
        final List<TIMConversation> list = TIMManager.getInstance().getConversationList();
        view.initView(list);
        // A one-element array lets the anonymous callbacks count down a shared number. With three
        // conversations, refresh fires on the third answer, whichever order they arrive in.
        final int[] left = {list.size()};
        // With no conversations no callback ever runs, so refresh is called here instead.
        if (list.isEmpty()) {
            view.refresh();
        }
        for (TIMConversation conversation : list) {
            conversation.getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
                @Override
                public void onError(int code, String desc) {
                    done();
                }

                @Override
                public void onSuccess(List<TIMMessage> messages) {
                    if (!messages.isEmpty()) {
                        view.updateMessage(messages.get(0));
                    }
                    done();
                }

                private void done() {
                    if (--left[0] == 0) {
                        view.refresh();
                    }
                }
            });
        }
    }
}
