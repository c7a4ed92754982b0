/*
 * Builds the "new friends" screen as one list that merges three kinds of pending items: friend
 * requests, group join requests and family invitations found in conversations. onCreate starts two
 * independent loads. The first is the friendship messages, whose callback then chains into the
 * group messages. The second is the family invitation scan. Every path appends to the shared list
 * field and re-sorts it before refreshing the adapter, so items from different sources interleave
 * by BaseFuture's ordering rather than by arrival. The list header doubles as the empty-state
 * placeholder and is shown or hidden as items arrive.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.presenter.GroupInfoPresenter;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.ConversationView;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;
import com.tencent.qcloud.presentation.viewfeatures.GroupInfoView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.adapters.FriendManageMessageAdapter;
import com.tencent.qcloud.timchat.model.BaseFuture;
import com.tencent.qcloud.timchat.model.FamilyFuture;
import com.tencent.qcloud.timchat.model.FriendFuture;
import com.tencent.qcloud.timchat.model.GroupFuture;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.ui.ConversationPresenter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.ui.im.util.ConvertUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;

import org.json.JSONObject;

/**
 * 申请与通知
 *
 */
public class NewFriendsMsgActivity extends BaseActivity implements FriendshipMessageView, View.OnClickListener{

    private FriendshipManagerPresenter presenter;
    private GroupManagerPresenter groupPresenter;
    private FriendManageMessageAdapter adapter;
    private ListView listView;
    /**
     * Shared backing list of the adapter, which is built over this same instance. Friend, group
     * and family items all land here, so it is changed in place and not reassigned in the shown
     * code.
     */
    private List<BaseFuture> list=new ArrayList<>();
    /**
     * Empty-state block inside the list header; it is hidden once any item is known to exist.
     */
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_friends_list);

        ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("新的朋友");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        listView= (ListView) findViewById(R.id.listview);
        // Inflated with the ListView as parent but not attached (false), so addHeaderView below
        // can own it. Because it is a header, the placeholder scrolls with the list rather than
        // replacing it.
        View view = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
        emptyView=view.findViewById(R.id.empty_content);
        ((TextView)view.findViewById(R.id.empty_content_tv)).setText("亲，暂时没有新的朋友！");
        view.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        view.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView)view.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
        listView.addHeaderView(view);
        adapter=new FriendManageMessageAdapter(this,R.layout.em_row_invite_msg,list);
        listView.setAdapter(adapter);

        presenter=new FriendshipManagerPresenter(this);
        // Friend requests are loaded first, and their callback (onGetFriendshipMessage) starts the
        // group load, so group items are always added after friend items.
        presenter.getFriendshipMessage();
        // Family invites are scanned independently and can arrive before, between or after the
        // other two sources.
        getFamilyInvit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.titlelayout_left_btn:
                finish();
                break;
        }
    }

    /**
     * Only the full-list callback is used; the last-message notification is ignored here.
     */
    @Override
    public void onGetFriendshipLastMessage(TIMFriendFutureItem message, long unreadCount) {

    }

    /**
     * Requests pending group management items and turns each into a GroupFuture via convert. It is
     * reached only from onGetFriendshipMessage, after any friend items are already in list.
     */
    private void getGroup(){
        groupPresenter = new GroupManagerPresenter(new GroupManageMessageView() {
            @Override
            public void onGetGroupManageMessage(List<TIMGroupPendencyItem> message) {
                // Checked before any group item is added, so here it reflects only friend items
                // and any family items already loaded.
                if (list==null || list.isEmpty()){
                    emptyView.setVisibility(View.VISIBLE);
                }else{
                    emptyView.setVisibility(View.GONE);
                }

                if (message!=null && !message.isEmpty()){

                    // Collects the requesting users so ConvertUtil can resolve their profiles
                    // before the items are built.
                    List<EaseUser> userlist=new ArrayList<>();
                    for (TIMGroupPendencyItem item:message){
                        userlist.add(new EaseUser(item.getFromUser()));
                    }

                    // Success and failure both continue with convert from index 0, so a failed
                    // profile lookup never blocks the group items.
                    ConvertUtil.convert(context, userlist, new HttpListener() {
                        @Override
                        public void onComplete(JSONObject jsonObject) throws Exception {
                            convert(message,0);
                        }

                        @Override
                        public void onFail(String code, String msg) throws Exception {
                            super.onFail(code, msg);
                            convert(message,0);
                        }
                    });

                    // Marks group management messages as read up to the current time; both
                    // callbacks are empty, so a failed mark is silently ignored.
                    groupPresenter.readGroupManageMessage(Calendar.getInstance().getTimeInMillis(), new TIMCallBack() {
                        @Override
                        public void onError(int code, String desc) {

                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                }else{
                    // With no group items, it still sorts and refreshes so that friend items added
                    // earlier become visible in order.
                    Collections.sort(list);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onGetGroupManageLastMessage(TIMGroupPendencyItem message, long unreadCount) {

            }

        });

        // Starts the load with 99 as the argument; results arrive in onGetGroupManageMessage
        // above.
        groupPresenter.getGroupManageMessage(99);
    }

    /**
     * Entry point of the friend-then-group chain. With no friend requests it goes straight to
     * getGroup. Otherwise each item becomes a FriendFuture in list at once, but the adapter is
     * refreshed only later, at the end of the group step.
     */
    @Override
    public void onGetFriendshipMessage(List<TIMFriendFutureItem> message) {
        if (message==null || message.size()==0){
            getGroup();
            return;
        }

        List<EaseUser> userlist=new ArrayList<>();
        for (TIMFriendFutureItem item:message){
            list.add(new FriendFuture(item));
            userlist.add(new EaseUser(item.getIdentifier()));
        }

        // Resolves the requesters' profiles from the server; whether it completes or fails, the
        // chain continues into getGroup.
        ConvertUtil.convertFromServer(context, userlist, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                getGroup();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                super.onFail(code, message);
                getGroup();
            }
        });


        // Marks friend requests as read up to now, without waiting for the profile lookup above to
        // finish.
        presenter.readFriendshipMessage(Calendar.getInstance().getTimeInMillis());

    }

    /**
     * Scans conversations for custom "family" messages and adds one FamilyFuture per valid invite.
     */
    private void getFamilyInvit(){
        //从本地缓存会话中，读取家庭会话
        ConversationPresenter conversationPresenter=new ConversationPresenter(new ConversationView() {
            @Override
            public void initView(List<TIMConversation> conversationList) {

            }

            @Override
            public void updateMessage(final TIMMessage message) {

                // Each element is handled on its own: a parse error in one is printed and the loop
                // moves on to the next element.
                for (int i = 0; i < message.getElementCount(); i++) {
                    TIMElem elem = message.getElement(i);
                    try {
                        //获取当前元素的类型
                        if (elem instanceof TIMCustomElem){
                            String desc = ((TIMCustomElem) elem).getDesc();
                            // The payload bytes are decoded with the platform default charset.
                            // They must be JSON with a non-empty groupId, or the element is
                            // skipped.
                            final String data = new String(((TIMCustomElem) elem).getData());
                            // Custom elements with any other desc are skipped.
                            if(!"family".equals(desc)) continue;
                            {
                                final FamilyFuture familyFuture=new FamilyFuture();
                                JSONObject jsonObject=new JSONObject(data);
                                String groupId = jsonObject.optString("groupId");
                                if (!TextUtils.isEmpty(groupId)){
                                    familyFuture.groupId=groupId;
                                    familyFuture.familyCode =jsonObject.optString("familyCode");
                                    familyFuture.familyTag = jsonObject.optString("familyTag");
                                    // Time and sender come from the message itself, while fromName
                                    // is a display name carried in the payload.
                                    familyFuture.addTime=message.timestamp();
                                    familyFuture.from=message.getSender();
                                    familyFuture.fromName=jsonObject.optString("from");
                                    familyFuture.message=message;

                                    // The item is added only after the group detail arrives, and
                                    // the first returned detail supplies its name. The last
                                    // argument is whether GroupInfo reports the current user as
                                    // already in that group.
                                    GroupInfoPresenter groupInfoPresenter=new GroupInfoPresenter(new GroupInfoView() {
                                        @Override
                                        public void showGroupInfo(List<TIMGroupDetailInfo> groupInfos) {
                                            familyFuture.groupDetailInfo=groupInfos.get(0);
                                            familyFuture.groupName=familyFuture.groupDetailInfo.getGroupName();
                                            // A family item arriving hides the placeholder on its
                                            // own, independent of the friend and group chain.
                                            emptyView.setVisibility(View.GONE);
                                            list.add(familyFuture);
                                            Collections.sort(list);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }, Collections.singletonList(groupId),GroupInfo.getInstance().isInGroup(groupId));
                                    groupInfoPresenter.getGroupDetailInfo();
                                } else {
                                    continue;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            @Override
            public void updateFriendshipMessage() {}
            @Override
            public void removeConversation(String identify) {}
            @Override
            public void updateGroupInfo(TIMGroupCacheInfo info) {}
            @Override
            public void refresh() {}
        });
        // Triggers the conversation load; the scanning happens in the updateMessage callback
        // above.
        conversationPresenter.getConversation();
    }



    /**
     * Builds GroupFutures one at a time. It fetches details for the item at index, adds it, then
     * recurses with index+1 from inside the callback, so requests run strictly in sequence.
     * Example with 3 items: index 0 and 1 recurse, and at index 2, 2+1 equals 3, so the list is
     * sorted, refreshed and the placeholder updated once. This needs a non-empty message list,
     * which getGroup ensures.
     */
    private void convert(List<TIMGroupPendencyItem> message, int index){
        final GroupFuture future=new GroupFuture(message.get(index));

        String groupId = future.getFutureItem().getGroupId();

        GroupInfoPresenter groupInfoPresenter=new GroupInfoPresenter(new GroupInfoView() {
            @Override
            public void showGroupInfo(List<TIMGroupDetailInfo> groupInfos) {
                future.groupDetailInfo=groupInfos.get(0);
                list.add(future);
                if (index+1==message.size()){
                    Collections.sort(list);
                    adapter.notifyDataSetChanged();

                    // Re-evaluated here because the group items have now been added.
                    if (list==null || list.isEmpty()){
                        emptyView.setVisibility(View.VISIBLE);
                    }else{
                        emptyView.setVisibility(View.GONE);
                    }

                }else{
                    convert(message, index+1);
                }

            }
        }, Collections.singletonList(groupId),GroupInfo.getInstance().isInGroup(groupId));
        groupInfoPresenter.getGroupDetailInfo();

    }

}
