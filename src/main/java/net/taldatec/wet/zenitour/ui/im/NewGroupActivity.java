/*
 * Screen for creating a group from a name and an optional description. The confirm button creates
 * it through GroupManagerPresenter as a "Public" group with no initial members. The description
 * travels inside a JSON string tagged with type activity and the creator's id. A second route in
 * onActivityResult creates the group through EMClient with the members returned by another screen,
 * on a worker thread. Both routes show progress first and close the screen on success.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroupOptions;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;

import java.util.ArrayList;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.common.CommonData;

import org.json.JSONObject;

public class NewGroupActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newgroup);

        ((TextView)findViewById(R.id.titlelayout_title_tv)).setText("创建群");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.titlelayout_func_btn)).setText("确定");
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);

    }


    /**
     * Proceeds only for result OK with request code 1; that result carries the chosen member ids
     * under "newmembers".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final String failText = getResources().getString(R.string.Failed_to_create_groups);
        if (resultCode == RESULT_OK) {
            if (requestCode != 1) {
                return;
            }
            showProgress();

            // The EMClient call reports failure by throwing, so the work runs on a new thread.
            // Progress and toast updates are posted back with runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    String groupName = ((TextView) findViewById(R.id.name)).getText().toString().trim();
                    String desc = ((TextView) findViewById(R.id.remark)).getText().toString();
                    String[] members = data.getStringArrayExtra("newmembers");
                    try {

                        // Same extra JSON as in onClick: type, creator id and description. It is
                        // used both as the group description and as the options' extField.
                        JSONObject extJson=new JSONObject();
                        extJson.put("type","activity");
                        extJson.put("createby", CommonData.user._id);
                        extJson.put("desc",desc);

                        EMGroupOptions option = new EMGroupOptions();
                        // Caps the group at 200 members, and invitees join without having to
                        // confirm.
                        option.maxUsers = 200;
                        option.inviteNeedConfirm = false;//邀请对方，无需确认（false可以直接邀请）
                        option.extField = extJson.toString();

                        String groupDesc=extJson.toString();
                        String reason = NewGroupActivity.this.getString(R.string.invite_join_group);
                        // The invitation text is the current user id, then the localized phrase,
                        // then the group name.
                        reason = EMClient.getInstance().getCurrentUser() + reason + groupName;

                        EMClient.getInstance().groupManager().createGroup(groupName, groupDesc, members, reason, option);
                        NewGroupActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                NewGroupActivity.this.progressDialog.dismiss();
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    } catch (final Exception e) {
                        NewGroupActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                NewGroupActivity.this.progressDialog.dismiss();
                                Toast.makeText(NewGroupActivity.this, failText + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.titlelayout_func_btn:
                // The name is trimmed, so a name of only spaces counts as empty and is rejected
                // before any request.
                String name = ((TextView) findViewById(R.id.name)).getText().toString().trim();
                if (TextUtils.isEmpty(name)){
                    Toast.makeText(context, "请输入群名称", Toast.LENGTH_SHORT).show();
                    break;
                }

                try {
                    String desc = ((TextView) findViewById(R.id.remark)).getText().toString();
                    JSONObject json=new JSONObject();
                    json.put("type","activity");
                    json.put("createby", CommonData.user._id);
                    json.put("desc",desc);
                    showProgress();
                    // Creates a "Public" group with an empty member list and passes the JSON
                    // string built above along with it.
                    GroupManagerPresenter.createGroup(name, "Public",
                            new ArrayList<String>(), json.toString(), new TIMValueCallBack<String>() {
                        @Override
                        public void onError(int code, String msg) {
                            dismissProgress();
                            // Codes 80001 and 10004 get their own messages, with 10004 showing the
                            // name-length limit text. Any other code shows the generic failure.
                            if (code == 80001) {
                                Toast.makeText(context, getString(R.string.create_group_fail_because_wording), Toast.LENGTH_SHORT).show();
                            } else if (code==10004){
                                Toast.makeText(context, "群名称不能超过20个字符（1个汉字=2个字符）", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(context, getString(R.string.create_group_fail), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onSuccess(String s) {
                            dismissProgress();
                            Toast.makeText(context, getString(R.string.create_group_succeed), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }


            break;
        }
    }
}
