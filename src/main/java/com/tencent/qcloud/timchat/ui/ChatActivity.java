/*
 * Chat screen for one conversation, chosen by the peer id and conversation type that navToChat
 * puts in the intent. On creation it marks the conversation read, loads up to 50 messages, and
 * registers as a global message listener, which onDestroy removes. Incoming messages for the same
 * type and peer are appended to the list. Sending attaches a custom "profile" element with the
 * user's nickname and avatar to the text. Group chats get a button to the group details screen,
 * and returning from it with RESULT_OK rebuilds the title from the group cache.
 */
package com.tencent.qcloud.timchat.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 聊天: 显示会话消息, 发送文字; 群聊的标题按钮进入群资料
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, TIMMessageListener {

    /**
     * Static handle to the most recently created chat screen. onDestroy clears it only if it still
     * points at this instance, so an older screen closing does not wipe a newer one.
     */
    public static Activity activityInstance;

    private String identify;
    private TIMConversationType type;
    private TIMConversation conversation;
    /**
     * The adapter reads this list directly, so every change is followed by notifyDataSetChanged.
     * Sent and incoming messages go at the end, and the history load inserts at the front.
     */
    private List<TIMMessage> messages = new ArrayList<>();
    private MyAdapter adapter = new MyAdapter();
    private ListView listView;

    public static void navToChat(Context context, String identify, TIMConversationType type) {
        navToChat(context, identify, type, null);
    }

    /**
     * title may be null; setTitle then falls back to ConversationFragment.getName.
     */
    public static void navToChat(Context context, String identify, TIMConversationType type, String title) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("identify", identify);
        intent.putExtra("type", type);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityInstance = this;
        setContentView(R.layout.chat);
        identify = getIntent().getStringExtra("identify");
        // The enum was stored as a Serializable extra in navToChat and is cast back here.
        type = (TIMConversationType) getIntent().getSerializableExtra("type");
        // The conversation is obtained before setTitle, because the title fallback reads the
        // conversation's peer and type.
        conversation = TIMManager.getInstance().getConversation(type, identify);
        setTitle();
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        TextView funcBtn = (TextView) findViewById(R.id.titlelayout_func_btn);
        // Only group chats show the function button; in one-to-one chats it keeps its layout
        // visibility and gets no listener.
        if (type == TIMConversationType.Group) {
            funcBtn.setVisibility(View.VISIBLE);
            funcBtn.setText("群资料");
            funcBtn.setOnClickListener(this);
        }
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        conversation.setReadMessage();
        // Loads 50 messages with no anchor message. The batch is reversed and inserted at index 0,
        // ahead of anything a send or the listener has already appended, and the list scrolls to
        // the last row.
        conversation.getMessage(50, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onError(int code, String desc) {
                Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(List<TIMMessage> list) {
                // Reversed to match the list's order, where new messages are added at the end.
                Collections.reverse(list);
                messages.addAll(0, list);
                adapter.notifyDataSetChanged();
                listView.setSelection(messages.size() - 1);
            }
        });
        // Registered after the history request starts, so a message arriving before the history
        // returns is appended first and then ends up below the inserted batch.
        TIMManager.getInstance().addMessageListener(this);
    }

    private void setTitle() {
        // An empty or missing title extra means the name is computed from the group cache or the
        // local contact store.
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(TextUtils.isEmpty(title) ? ConversationFragment.getName(conversation) : title);
    }

    @Override
    protected void onDestroy() {
        TIMManager.getInstance().removeMessageListener(this);
        // Another chat screen created later may already own the static field.
        if (activityInstance == this) {
            activityInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.titlelayout_func_btn:
                // Request code 1 is the one onActivityResult checks.
                startActivityForResult(new Intent(this, net.taldatec.wet.zenitour.ui.im.GroupDetailsActivity1.class).putExtra("groupId", identify), 1);
                break;
            case R.id.send:
                send();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Removing the extra makes setTitle fall back to getName, which reads the group name
            // from the cache again instead of reusing the title passed in.
            getIntent().removeExtra("title");
            setTitle();
        }
    }

    private void send() {
        final EditText input = (EditText) findViewById(R.id.input);
        String text = input.getText().toString();
        // Whitespace-only input is rejected, but accepted text is sent untrimmed.
        if (TextUtils.isEmpty(text.trim())) {
            Toast.makeText(context, "不能发送空白消息", Toast.LENGTH_SHORT).show();
            return;
        }
        TIMMessage message = new TIMMessage();
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(text);
        message.addElement(textElem);
        // 附带自己的昵称头像, 对方收到后存进联系人
        try {
            // Any failure while building the JSON or encoding it as UTF-8 is caught, and the
            // message is then sent with the text element only. A null headPic is sent as an empty
            // string.
            TIMCustomElem profile = new TIMCustomElem();
            JSONObject json = new JSONObject();
            json.put("nickname", CommonData.user.nickName);
            json.put("headimg", CommonData.user.headPic == null ? "" : CommonData.user.headPic);
            profile.setData(json.toString().getBytes("UTF-8"));
            profile.setDesc("profile");
            message.addElement(profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On success the input is cleared and the sent message is appended; on failure the text
        // stays in the input so the user can retry.
        conversation.sendMessage(message, new TIMValueCallBack<TIMMessage>() {
            @Override
            public void onError(int code, String desc) {
                Toast.makeText(context, "发送失败：" + desc, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(TIMMessage msg) {
                input.setText("");
                messages.add(msg);
                adapter.notifyDataSetChanged();
                listView.setSelection(messages.size() - 1);
            }
        });
    }

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        for (TIMMessage message : list) {
            TIMConversation c = message.getConversation();
            // Messages from other conversations are skipped by matching both the conversation type
            // and the peer id.
            if (c.getType() == type && c.getPeer().equals(identify)) {
                messages.add(message);
            }
        }
        // Marks the conversation read on every batch, even when no message in it matched.
        conversation.setReadMessage();
        adapter.notifyDataSetChanged();
        // Returning false lets the batch continue to other registered listeners, such as the
        // conversation list.
        return false;
    }

    /**
     * Adapter over messages. Own messages are right-aligned and labelled "我"; others are
     * left-aligned and named by the local contact's nickname, falling back to the sender id.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false);
            }
            TIMMessage message = messages.get(position);
            String name = "我";
            if (!message.isSelf()) {
                // A new UserDao lookup for each row drawn.
                EaseUser user = new UserDao().getContactById(message.getSender());
                name = user == null || TextUtils.isEmpty(user.getNickname()) ? message.getSender() : user.getNickname();
            }
            ((LinearLayout) convertView).setGravity(message.isSelf() ? Gravity.RIGHT : Gravity.LEFT);
            ((TextView) convertView.findViewById(R.id.name)).setText(name);
            ((TextView) convertView.findViewById(R.id.content)).setText(ConversationFragment.getSummary(message));
            return convertView;
        }
    }
}
