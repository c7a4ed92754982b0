/*
 * Turns a mixed list of pending friend requests, group join requests or invitations, and
 * family-group invitations into rows with an avatar, a title, a description and agree/refuse
 * buttons. getView chooses a branch by the item's runtime class, fills a recycled ViewHolder, and
 * wires the buttons to IM SDK calls; family joins are first checked with the app server through
 * HttpTool. Each callback either changes the bound item (its type, agree or refused flag) or
 * removes it from the adapter, then calls notifyDataSetChanged, so the next bind redraws the row
 * from that new state.
 */
package com.tencent.qcloud.timchat.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupPendencyGetType;
import com.tencent.imsdk.ext.group.TIMGroupPendencyHandledStatus;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.group.TIMGroupPendencyOperationType;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFutureFriendType;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.timchat.model.BaseFuture;
import com.tencent.qcloud.timchat.model.FamilyFuture;
import com.tencent.qcloud.timchat.model.FriendFuture;
import com.tencent.qcloud.timchat.model.GroupFuture;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.model.GroupProfile;
import com.tencent.qcloud.timchat.model.ProfileSummary;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;

/**
 * Rows come from ArrayAdapter.getItem, and success callbacks use ArrayAdapter.remove to drop
 * finished entries, so the adapter's list shrinks as requests are handled.
 */
public class FriendManageMessageAdapter extends ArrayAdapter<BaseFuture> {
    /**
     * Kept for toasts and for HttpTool posts made from click and network callbacks after getView
     * has returned.
     */
    private Context context;
    private int resourceId;
    /**
     * These two fields are overwritten on every getView call and hold only the row being bound at
     * that moment; the click listeners capture the item instead and never read them.
     */
    private ViewHolder viewHolder;
    private View view;

    public FriendManageMessageAdapter(Context context, int textViewResourceId,
                                      List<BaseFuture> objects){
        super(context, textViewResourceId, objects);
        this.context = context;
        resourceId = textViewResourceId;
    }

    /**
     * Caches the five child lookups for a row layout; stored as the row's tag so a recycled row
     * skips findViewById.
     */
    public class ViewHolder{
        ImageView avatar;
        TextView name;
        TextView des;
        TextView agree;
        TextView refuse;
    }

    /**
     * 适配器视图
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its ViewHolder as its tag, set in the else branch when
        // the row was first inflated.
        if (null != convertView) {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        } else {
            // Inflating with a null parent means the root layout params of the row resource are
            // not applied.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.avatar = view.findViewById(R.id.avatar);
            viewHolder.name = view.findViewById(R.id.name);
            viewHolder.des = view.findViewById(R.id.des);

            viewHolder.agree = view.findViewById(R.id.agree);
            viewHolder.refuse = view.findViewById(R.id.refuse);
            view.setTag(viewHolder);
        }

        Resources res = getContext().getResources();

        final BaseFuture item = getItem(position);

        // Each of the three item kinds below sets its own avatar, title, description and buttons;
        // an item of any other class leaves the row's views as they were.
        if (item instanceof FriendFuture){
            final FriendFuture data = (FriendFuture) item;
            SimpleImageLoader.display(view.getContext(),
                    viewHolder.avatar, data.getAvatar(), R.drawable.head_other);
            viewHolder.name.setText(data.getName());
            viewHolder.des.setText(data.getMessage());
            // Visibility is reset on every bind because a recycled row may still show the refuse
            // button from an earlier incoming-request row; only the incoming case turns it back
            // on.
            viewHolder.agree.setVisibility(View.VISIBLE);
            viewHolder.refuse.setVisibility(View.GONE);
            switch (data.getType()){

                // Incoming request: both buttons are active and act through
                // FriendshipManagerPresenter on the requester's identifier.
                case TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE:
                    viewHolder.agree.setText(res.getString(R.string.newfri_agree));
                    viewHolder.agree.setEnabled(true);
                    viewHolder.agree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FriendshipManagerPresenter.acceptFriendRequest(data.getIdentify(), new TIMValueCallBack<TIMFriendResult>() {
                                @Override
                                public void onError(int code, String desc) {
                                    Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onSuccess(TIMFriendResult result) {
                                    // Switching to DECIDE makes the redraw fall into the accepted
                                    // case below, which shows the accepted label on a disabled
                                    // button.
                                    data.setType(TIMFutureFriendType.TIM_FUTURE_FRIEND_DECIDE_TYPE);
                                    notifyDataSetChanged();

                                    // After the IM accept succeeds, the pair (requester as
                                    // firstId, current user as secondId) is also posted to the app
                                    // server; both outcomes of that post are ignored, so the row
                                    // stays accepted either way.
                                    Map<String, Object> paramMap = new HashMap<>();
                                    paramMap.put("firstId", data.getIdentify());
                                    paramMap.put("secondId", CommonData.user._id);
                                    HttpTool.doPost(context, CommonData.SERVER + "/api/institution/app/friendinst", paramMap, new HttpListener() {
                                        @Override
                                        public void onFail(String code, String msg) throws Exception {

                                        }

                                        @Override
                                        public void onComplete(JSONObject jsonObject) throws Exception {

                                        }
                                    });
                                }
                            });
                        }
                    });
                    viewHolder.refuse.setVisibility(View.VISIBLE);
                    viewHolder.refuse.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FriendshipManagerPresenter.refuseFriendRequest(data.getIdentify(), new TIMValueCallBack<TIMFriendResult>() {
                                @Override
                                public void onError(int code, String desc) {
                                    Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onSuccess(TIMFriendResult result) {
                                    // A refused request is dropped from the list entirely rather
                                    // than kept with a status.
                                    remove(data);
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    break;

                // Outgoing request: the description set above from the item's message is replaced
                // by a fixed text, and the disabled button shows the waiting label.
                case TIM_FUTURE_FRIEND_PENDENCY_OUT_TYPE:
                    viewHolder.agree.setText(res.getString(R.string.newfri_wait));
                    viewHolder.des.setText("请求加对方为好友");
                    viewHolder.agree.setEnabled(false);
                    break;

                case TIM_FUTURE_FRIEND_DECIDE_TYPE:
                    viewHolder.agree.setText(res.getString(R.string.newfri_accept));
                    viewHolder.agree.setEnabled(false);
                    break;

            }
        }
        else if (item instanceof GroupFuture){
            // Group rows are built from the SDK's pendency item; from and to start as raw user
            // identifiers.
            TIMGroupPendencyItem data = ((GroupFuture)item).getFutureItem();
            String from = data.getFromUser();
            String to = data.getToUser();

            // When the sender is a known local contact, its nickname replaces the identifier for
            // display; otherwise the identifier is shown as is.
            EaseUser easeUser = new UserDao().getContactById(from);
            if (easeUser != null) {
                from = easeUser.getNickname();
            }

            // APPLY_BY_SELF covers join applications; the else branch covers invitations.
            if (data.getPendencyType() == TIMGroupPendencyGetType.APPLY_BY_SELF) {
                // Compares the raw getFromUser value, not from, because from may already have been
                // replaced by a nickname.
                if (data.getFromUser().equals(UserInfo.getInstance().getId())) {
                    viewHolder.avatar.setImageResource(R.drawable.head_group);
                    viewHolder.name.setText(data.getGroupId());
                    // Own application: the title is the group id and the text joins the "me" and
                    // "apply" strings.
                    viewHolder.des.setText(String.format("%s%s",
                            res.getString(R.string.summary_me),
                            res.getString(R.string.summary_group_apply)));
                } else {
                    viewHolder.avatar.setImageResource(R.drawable.head_other);
                    viewHolder.name.setText(from);
                    viewHolder.des.setText(String.format("%s%s",
                            res.getString(R.string.summary_group_apply),
                            data.getGroupId()));
                }
            } else {
                // Invitation addressed to the current user: text is inviter, invite string, "me"
                // string, add string, in that order.
                if (to.equals(UserInfo.getInstance().getId())){
                    viewHolder.avatar.setImageResource(R.drawable.head_group);
                    viewHolder.name.setText(data.getGroupId());
                    viewHolder.des.setText(String.format("%s%s%s%s",
                            from,
                            res.getString(R.string.summary_group_invite),
                            res.getString(R.string.summary_me),
                            res.getString(R.string.summary_group_add)));
                } else {
                    viewHolder.avatar.setImageResource(R.drawable.head_other);
                    viewHolder.name.setText(to);
                    // Invitation of someone else: text is invite string, the literal TA, add
                    // string, then the group id.
                    viewHolder.des.setText(String.format("%sTA%s%s",
                            res.getString(R.string.summary_group_invite),
                            res.getString(R.string.summary_group_add),
                            data.getGroupId()));
                }
            }
            // Stays null unless detail info exists and its introduction parses as JSON with a
            // familyCode; later code treats null and an empty code the same through
            // TextUtils.isEmpty.
            String familyCode = null;
            if (((GroupFuture)item).groupDetailInfo != null){
                // When detail info is loaded, its group name replaces whatever title the four
                // cases above chose, including the user-name titles.
                viewHolder.name.setText(((GroupFuture)item).groupDetailInfo.getGroupName());
                try {
                    // For example, an introduction of {"familyCode":"F1"} yields "F1", JSON
                    // without that key yields an empty code, and text that is not JSON is caught
                    // and leaves familyCode null.
                    JSONObject intro = new JSONObject(((GroupFuture)item).groupDetailInfo.getGroupIntroduction());
                    if (intro != null) {
                        familyCode = intro.optString("familyCode", "");
                        intro.optString("familyTag", "");
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            viewHolder.agree.setVisibility(View.VISIBLE);
            viewHolder.refuse.setVisibility(View.GONE);
            switch (((GroupFuture)item).getType()){
                // Handled rows only show a result on a disabled button; no listener is attached in
                // this case.
                case HANDLED_BY_OTHER:
                case HANDLED_BY_SELF:
                    viewHolder.agree.setEnabled(false);
                    // Flags set locally by this adapter's callbacks win over the SDK's record;
                    // without them, an ACCEPT operation type reads as agreed and any other type as
                    // refused.
                    if (((GroupFuture)item).refused){
                        viewHolder.agree.setText(res.getString(R.string.refused));
                    } else if (((GroupFuture)item).agree){
                        viewHolder.agree.setText(res.getString(R.string.agreed));
                    } else if (((GroupFuture)item).getFutureItem().getOperationType() == TIMGroupPendencyOperationType.ACCEPT){
                        viewHolder.agree.setText(res.getString(R.string.agreed));
                    } else {
                        viewHolder.agree.setText(res.getString(R.string.refused));
                    }
                    break;

                // Unhandled rows get both buttons; the agree path depends on whether the group
                // carries a family code.
                case NOT_HANDLED:
                    viewHolder.agree.setEnabled(true);
                    // Copied into a final local so the anonymous listener can capture it.
                    final String finalFamilyCode = familyCode;
                    viewHolder.agree.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            // A family group needs a server-side join first; plain groups go
                            // straight to the SDK accept in the else branch.
                            if (!TextUtils.isEmpty(finalFamilyCode)) {
                                //是家庭群 先验证权限 成功之后再保存数据
                                List<ProfileSummary> grouplist = GroupInfo.getInstance().getGroupListByType("Public");
                                // Scans the user's joined "Public" groups; if any introduction
                                // parses as JSON with type "family", the click stops with a toast
                                // before any server call, so the user is never sent into a second
                                // family group. Introductions that fail to parse are skipped.
                                for (ProfileSummary summary : grouplist) {
                                    if (summary instanceof GroupProfile) {
                                        String introduction = ((GroupProfile) summary).getProfile().getGroupIntroduction();
                                        if (!TextUtils.isEmpty(introduction)) {
                                            try {
                                                JSONObject json = new JSONObject(introduction);
                                                String type = json.optString("type");
                                                if ("family".equals(type)) {
                                                    //已经加入家庭群 直接返回
                                                    Toast.makeText(context, "您已经加入家庭群", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // Only the family code is sent here, whereas the family-invitation
                                // branch below also sends a family tag.
                                final Map<String, Object> paramMap = new HashMap<>();
                                paramMap.put("familyCode", finalFamilyCode);
                                HttpTool.doPost(context, CommonData.SERVER + "/api/family/front/joinfamily", paramMap, new HttpListener() {
                                    @Override
                                    public void onFail(String code, String msg) throws Exception {
                                        // A failure code of -10000 shows a fixed retry message;
                                        // any other code shows the server's message, and in both
                                        // cases the SDK accept is not attempted.
                                        if ("-10000".equals(code)) {
                                            Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                                        } else {
                                            //验证失败 不入群
                                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onComplete(JSONObject jsonObject) throws Exception {
                                        // The SDK accept runs only after the server join has
                                        // completed, so a rejected family join never adds the user
                                        // to the IM group.
                                        data.accept(null, new TIMCallBack() {
                                            @Override
                                            public void onError(int code, String desc) {
                                                // Error code 10013 shows the already-a-member string
                                                // resource; any other error shows the SDK's
                                                // description.
                                                if (code == 10013) {//已经是群成员
                                                    Toast.makeText(getContext(), getContext().getString(R.string.group_member_already), Toast.LENGTH_SHORT).show();
                                                } else {
                                                    Toast.makeText(getContext(), desc, Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onSuccess() {
                                                ((GroupFuture)item).setType(TIMGroupPendencyHandledStatus.HANDLED_BY_SELF);
                                                ((GroupFuture)item).agree = true;
                                                // The success handler marks the item HANDLED_BY_SELF
                                                // with agree set, so the redraw lands in the handled
                                                // case and shows the agreed label.
                                                notifyDataSetChanged();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Same accept and callbacks as the family path, without the server
                                // step.
                                data.accept(null, new TIMCallBack() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        if (code == 10013){//已经是群成员
                                            Toast.makeText(getContext(), getContext().getString(R.string.group_member_already), Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getContext(), desc, Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        ((GroupFuture)item).setType(TIMGroupPendencyHandledStatus.HANDLED_BY_SELF);
                                        ((GroupFuture)item).agree = true;
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    });
                    viewHolder.refuse.setVisibility(View.VISIBLE);
                    viewHolder.refuse.setOnClickListener(new View.OnClickListener(){
                        public void onClick(View v) {
                            // Refusing needs no server call; on success the refused flag makes the
                            // handled case show the refused label even though the item stays in
                            // the list.
                            data.refuse(null, new TIMCallBack() {
                                @Override
                                public void onError(int code, String desc) {
                                    Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onSuccess() {
                                    ((GroupFuture)item).setType(TIMGroupPendencyHandledStatus.HANDLED_BY_SELF);
                                    ((GroupFuture)item).refused = true;
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    });
                    break;
            }
        } else if (item instanceof FamilyFuture) {
            // Family invitations carry their own inviter, group and family fields plus the message
            // they arrived in.
            final FamilyFuture data = (FamilyFuture) item;
            // fromName is the fallback caption; a local contact's nickname replaces it when the
            // sender id is found.
            String from = data.fromName;
            EaseUser easeUser = new UserDao().getContactById(data.from);
            if (easeUser != null) {
                from = easeUser.getNickname();
            }
            viewHolder.avatar.setImageResource(R.drawable.head_group);
            viewHolder.name.setText(data.groupName);
            // Same four-part invitation text as a group invitation addressed to the current user.
            viewHolder.des.setText(String.format("%s%s%s%s",
                    from,
                    res.getString(R.string.summary_group_invite),
                    res.getString(R.string.summary_me),
                    res.getString(R.string.summary_group_add)));
            viewHolder.agree.setVisibility(View.VISIBLE);
            viewHolder.refuse.setVisibility(View.VISIBLE);
            viewHolder.agree.setEnabled(true);
            viewHolder.agree.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    // The server check runs only when both familyCode and familyTag are present;
                    // if either is missing the click goes straight to the group application.
                    if (!TextUtils.isEmpty(data.familyCode) && !TextUtils.isEmpty(data.familyTag)) {
                        //是家庭群 先验证权限 成功之后再保存数据
                        final Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("familyCode", data.familyCode);
                        paramMap.put("familyTag", data.familyTag);
                        HttpTool.doPost(context, CommonData.SERVER + "/api/family/front/joinfamily", paramMap, new HttpListener() {
                            @Override
                            public void onFail(String code, String msg)  throws Exception {
                                // Here an empty failure code selects the fixed retry message; any
                                // other code shows the server's message and no group application
                                // is sent.
                                if ("".equals(code)) {
                                    Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onComplete(JSONObject jsonObject)  throws Exception {
                                // Joins by applying to the group with a fixed request text instead
                                // of accepting a pendency item; errors other than 10013 produce no
                                // toast.
                                GroupManagerPresenter.applyJoinGroup(
                                        data.groupId,
                                        "申请入群",
                                        new TIMCallBack() {
                                            @Override
                                            public void onError(int code, String desc) {
                                                if (code == 10013){//已经是群成员
                                                    Toast.makeText(getContext(), getContext().getString(R.string.group_member_already), Toast.LENGTH_SHORT).show();
                                                }
                                            }

                                            @Override
                                            public void onSuccess() {
                                                // On success the originating message is deleted
                                                // through TIMMessageExt and the row is removed, so
                                                // the invitation does not reappear from that
                                                // message.
                                                TIMMessageExt ext = new TIMMessageExt(data.message);
                                                ext.remove();
                                                remove((FamilyFuture)item);
                                                notifyDataSetChanged();
                                            }
                                        }
                                );
                            }
                        });
                    } else {
                        GroupManagerPresenter.applyJoinGroup(
                                data.groupId,
                                "申请入群",
                                new TIMCallBack() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        if (code == 10013){//已经是群成员
                                            Toast.makeText(getContext(), getContext().getString(R.string.group_member_already), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        // Same cleanup as the family path: delete the source
                                        // message, then drop the row.
                                        TIMMessageExt ext = new TIMMessageExt(data.message);
                                        ext.remove();
                                        remove((FamilyFuture)item);
                                        notifyDataSetChanged();
                                    }
                                }
                        );
                    }
                }
            });
            viewHolder.refuse.setVisibility(View.VISIBLE);
            // Refusing a family invitation is local only: it deletes the source message and
            // removes the row without notifying the inviter or the group.
            viewHolder.refuse.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    TIMMessageExt ext = new TIMMessageExt(data.message);
                    ext.remove();
                    remove((FamilyFuture)item);
                    notifyDataSetChanged();
                }
            });
        }
        // Returns the row bound for this position, either recycled or newly inflated.
        return view;
    }
}
