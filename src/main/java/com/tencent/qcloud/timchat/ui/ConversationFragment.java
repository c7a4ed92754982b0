/*
 * Conversation list screen. A ConversationPresenter fetches the conversations on every resume and
 * on every incoming message batch, and reports back through the ConversationView methods. The last
 * message of each conversation is kept in a map keyed by type and peer, and each row is drawn from
 * that map, the local contact store and the SDK group cache. The static getName and getSummary
 * helpers also give ChatActivity its title and message text.
 */
package com.tencent.qcloud.timchat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.group.TIMGroupAssistant;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.im.util.ConvertUtil;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 消息: 会话列表, 每行对方的名字头像, 最新消息, 时间和未读数, 点击进入聊天
 */
public class ConversationFragment extends BaseFragment implements ConversationView, TIMMessageListener {

    /**
     * initView replaces this list wholesale with the presenter's list; the adapter and the click
     * handler both index into it.
     */
    private List<TIMConversation> conversations = new ArrayList<>();
    /**
     * Keyed by key(), e.g. "C2C:" followed by the peer id, so one-to-one and group conversations
     * with the same peer string stay apart.
     */
    private Map<String, TIMMessage> lastMessages = new HashMap<>();
    private ConversationPresenter presenter;
    private MyAdapter adapter = new MyAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_fragment, container, false);
        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        listView.setAdapter(adapter);
        // Passes the name already shown in the row as the chat title, so ChatActivity does not
        // recompute it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                TIMConversation conversation = conversations.get(position);
                ChatActivity.navToChat(context, conversation.getPeer(), conversation.getType(), getName(conversation));
            }
        });
        // The listener added here is removed in onDestroyView, so the fragment does not keep
        // receiving messages after its view is gone.
        presenter = new ConversationPresenter(this);
        TIMManager.getInstance().addMessageListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up the read state that ChatActivity sets while open.
        presenter.getConversation();
    }

    @Override
    public void onDestroyView() {
        TIMManager.getInstance().removeMessageListener(this);
        super.onDestroyView();
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> messages) {
        // Any new message triggers a full reload rather than a targeted update. Returning false
        // lets other listeners, such as an open ChatActivity, also receive the batch.
        presenter.getConversation();
        return false;
    }

    @Override
    public void initView(List<TIMConversation> conversationList) {
        conversations = conversationList;
        List<EaseUser> users = new ArrayList<>();
        for (TIMConversation conversation : conversationList) {
            // Only one-to-one peers are collected; group rows take their names from the group
            // cache instead.
            if (conversation.getType() == TIMConversationType.C2C) {
                users.add(new EaseUser(conversation.getPeer()));
            }
        }
        // Redraws again when ConvertUtil's listener reports completion. The immediate redraw below
        // shows whatever the local contact store already holds.
        ConvertUtil.convert(context, users, new HttpListener() {
            @Override
            public void onComplete(JSONObject json) throws Exception {
                adapter.notifyDataSetChanged();
            }
        });
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateMessage(TIMMessage message) {
        // Overwrites the earlier entry for the same conversation. Nothing in this class removes
        // entries, even after a conversation leaves the list.
        lastMessages.put(key(message.getConversation()), message);
    }

    @Override
    public void updateFriendshipMessage() {
    }

    @Override
    public void removeConversation(String identify) {
    }

    @Override
    public void updateGroupInfo(TIMGroupCacheInfo info) {
    }

    @Override
    public void refresh() {
        adapter.notifyDataSetChanged();
        // Sums the unread counts of all conversations. For example, counts of 2 and 0 give a total
        // of 2, so setMsgUnread receives false, and it receives true only when the total is 0.
        long total = 0;
        for (TIMConversation conversation : conversations) total += conversation.getUnreadMessageNum();
        // Only called when the host activity is MainActivity; otherwise the total is computed and
        // discarded.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).setMsgUnread(total == 0);
    }

    private static String key(TIMConversation conversation) {
        // The enum's string form is joined with the peer id.
        return conversation.getType() + ":" + conversation.getPeer();
    }

    /** 对方昵称或群名 */
    static String getName(TIMConversation conversation) {
        String peer = conversation.getPeer();
        if (conversation.getType() == TIMConversationType.Group) {
            // A group missing from the local cache shows its raw id.
            List<TIMGroupCacheInfo> groups = TIMGroupAssistant.getInstance().getGroups(Collections.singletonList(peer));
            return groups.isEmpty() ? peer : groups.get(0).getGroupInfo().getGroupName();
        }
        EaseUser user = new UserDao().getContactById(peer);
        // A null or empty nickname, or no stored contact, also falls back to the raw peer id.
        return user == null || user.getNickname() == null || user.getNickname().isEmpty() ? peer : user.getNickname();
    }

    /** 消息摘要: 文字, 否则自定义消息的描述 */
    static String getSummary(TIMMessage message) {
        String summary = "";
        // The first text element wins and returns at once, wherever it sits. A custom element
        // described as "family" gives the placeholder only when the message has no text element. A
        // ChatActivity message with text plus the "profile" element therefore summarises as its
        // text, and a message with neither gives "".
        for (int i = 0; i < message.getElementCount(); i++) {
            if (message.getElement(i) instanceof TIMTextElem) {
                return ((TIMTextElem) message.getElement(i)).getText();
            } else if (message.getElement(i) instanceof TIMCustomElem && "family".equals(((TIMCustomElem) message.getElement(i)).getDesc())) {
                summary = "[家庭群邀请]";
            }
        }
        return summary;
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.conversation_item, parent, false);
            }
            TIMConversation conversation = conversations.get(position);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            // Groups use a fixed drawable. One-to-one rows load the stored contact's avatar URL,
            // and a null URL leaves the default image to the loader.
            if (conversation.getType() == TIMConversationType.Group) {
                avatar.setImageResource(R.drawable.head_group);
            } else {
                EaseUser user = new UserDao().getContactById(conversation.getPeer());
                SimpleImageLoader.display(context, avatar, user == null ? null : user.getAvatar(), R.drawable.head_other);
            }
            ((TextView) convertView.findViewById(R.id.name)).setText(getName(conversation));
            // Conversations that have had no updateMessage call show an empty summary and time.
            TIMMessage last = lastMessages.get(key(conversation));
            ((TextView) convertView.findViewById(R.id.last_message)).setText(last == null ? "" : getSummary(last));
            ((TextView) convertView.findViewById(R.id.message_time)).setText(last == null ? "" : formatTime(last.timestamp()));
            long unread = conversation.getUnreadMessageNum();
            TextView unreadView = (TextView) convertView.findViewById(R.id.unread_num);
            unreadView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // The count is capped for display, e.g. 120 shows as "99+". A count of 0 hides the
            // view entirely.
            unreadView.setText(unread > 99 ? "99+" : String.valueOf(unread));
            return convertView;
        }
    }

    /** 今天的显示时分, 否则月日 */
    private static String formatTime(long seconds) {
        // Seconds are converted to milliseconds. Both dates are formatted as yyyyMMdd in the
        // default time zone, and a match means today, which shows hours and minutes; any other day
        // shows month and day.
        Date date = new Date(seconds * 1000);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        boolean today = day.format(date).equals(day.format(new Date()));
        return new SimpleDateFormat(today ? "HH:mm" : "MM-dd", Locale.CHINA).format(date);
    }
}
