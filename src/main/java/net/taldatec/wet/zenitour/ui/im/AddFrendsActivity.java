/*
 * Lets the signed-in user send a friend request by typing a mobile number. The send button in the
 * title bar starts a server lookup that turns the number into a user record. That user's _id is
 * then passed to the IM SDK's friendship manager as the friend identifier. The SDK's status for
 * that identifier goes to onAddFriend, which shows a toast for each outcome and closes the screen
 * when the flow is over. If the target is in the caller's own blacklist, a dialog offers to remove
 * them from it.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMAddFriendRequest;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendStatus;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.ui.NotifyDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;

/**
 * The activity handles its own title-bar clicks through onClick, and both title buttons are wired
 * to it in onCreate.
 */
public class AddFrendsActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addfrends);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("添加朋友");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        // The function button is made visible and relabelled as the send action, which starts the
        // whole request flow.
        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("发送");
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
    }

    /**
     * Reads the username field as a mobile number, resolves it to a user on the server and rejects
     * adding oneself. It then submits a one-element request list to the IM SDK, whose results
     * arrive asynchronously and end in onAddFriend.
     */
    private void addFriend() {
        String username = ((TextView) findViewById(R.id.username)).getText().toString().trim();
        // The input is trimmed first, so a field holding only spaces counts as empty and no
        // network call is made.
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(context, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }

        // Declared final so the anonymous HTTP listener below can read it.
        final String remark = ((TextView) findViewById(R.id.remark)).getText().toString().trim();

        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("mobile", username);
        // The server lookup is keyed only by the "mobile" parameter, and the returned JSON is
        // mapped to a User in onComplete.
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/selectbymobile", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                final User user = HttpTool.getReponseBean(jsonObject, User.class);
                // A null bean means the number matched no account, and only a toast is shown.
                if (user == null) {
                    Toast.makeText(context, "没有发现此用户", Toast.LENGTH_SHORT).show();
                } else {
                    // Comparing server ids stops a user who typed their own number before any IM
                    // call is made. This depends on CommonData.user being set.
                    if (user._id.equals(CommonData.user._id)) {
                        Toast.makeText(context, "你不能添加自己到通讯录", Toast.LENGTH_SHORT).show();
                    } else {
                        List<TIMAddFriendRequest> reqList = new ArrayList<TIMAddFriendRequest>();
                        TIMAddFriendRequest req = new TIMAddFriendRequest(user._id);
                        JSONObject json = new JSONObject();
                        json.put("nickName", CommonData.user.nickName);
                        json.put("userPic", CommonData.SERVER + "/api" + CommonData.user.headPic);
                        json.put("remark", remark);
                        // Falls back to a fixed greeting when the remark is blank, so the request
                        // always carries wording.
                        req.setAddWording(TextUtils.isEmpty(remark) ? "请求加为好友" : remark);
                        // The new friend goes into the group named by the default_group_name
                        // string resource.
                        req.setFriendGroup(getString(R.string.default_group_name));
                        reqList.add(req);

                        TIMFriendshipManagerExt.getInstance().addFriend(reqList, new TIMValueCallBack<List<TIMFriendResult>>() {
                            @Override
                            public void onError(int code, String desc) {
                                // Any SDK error is mapped to the unknown status. That status falls
                                // to the default branch of onAddFriend, which shows the generic
                                // error toast.
                                onAddFriend(TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN, user._id);
                            }

                            @Override
                            public void onSuccess(List<TIMFriendResult> results) {
                                // Each result whose identifier equals the requested _id is passed
                                // to onAddFriend. If no result matches, nothing is shown.
                                for (TIMFriendResult item : results) {
                                    if (item.getIdentifer().equals(user._id)) {
                                        onAddFriend(item.getStatus(), user._id);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Turns a friendship status into feedback for the user. Pending, success and the two
     * blocked-by-the-other-side cases finish the activity. Already-friend and errors keep it open
     * so another number can be tried. The id is used only in the self-blacklist branch.
     */
    public void onAddFriend(TIMFriendStatus status, final String id) {
        switch (status) {
            case TIM_ADD_FRIEND_STATUS_PENDING:
                Toast.makeText(this, getResources().getString(R.string.add_friend_succeed), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case TIM_ADD_FRIEND_STATUS_ALREADY_FRIEND:
                Toast.makeText(context, "对方已经是您的好友", Toast.LENGTH_SHORT).show();
                break;
            case TIM_FRIEND_STATUS_SUCC:
                Toast.makeText(this, getResources().getString(R.string.add_friend_added), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case TIM_ADD_FRIEND_STATUS_IN_OTHER_SIDE_BLACK_LIST:
                Toast.makeText(this, getResources().getString(R.string.add_friend_to_blacklist), Toast.LENGTH_SHORT).show();
                finish();
                break;
            case TIM_ADD_FRIEND_STATUS_FRIEND_SIDE_FORBID_ADD:
                Toast.makeText(this, getResources().getString(R.string.add_friend_refuse_all), Toast.LENGTH_SHORT).show();
                finish();
                break;
            // The target is in the caller's own blacklist, and confirming the dialog removes only
            // that id from it. The screen stays open, so the user can press send again once the
            // removal succeeds.
            case TIM_ADD_FRIEND_STATUS_IN_SELF_BLACK_LIST:
                NotifyDialog dialog = new NotifyDialog();
                dialog.show(getString(R.string.add_friend_del_black_list), getSupportFragmentManager(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FriendshipManagerPresenter.delBlackList(Collections.singletonList(id), new TIMValueCallBack<List<TIMFriendResult>>() {
                            @Override
                            public void onError(int code, String desc) {
                                Toast.makeText(context, getResources().getString(R.string.add_friend_del_black_err), Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onSuccess(List<TIMFriendResult> timFriendResults) {
                                Toast.makeText(context, getResources().getString(R.string.add_friend_del_black_succ), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                break;
            // Covers TIM_FRIEND_STATUS_UNKNOWN from onError and any status not listed above.
            default:
                Toast.makeText(this, getResources().getString(R.string.add_friend_error), Toast.LENGTH_SHORT).show();
                break;
        }
    }


    @Override
    public void onClick(View v) {
        // The back button closes the screen and the send button runs addFriend. Other ids are
        // ignored.
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.titlelayout_func_btn:
                addFriend();
                break;
        }
    }
}
