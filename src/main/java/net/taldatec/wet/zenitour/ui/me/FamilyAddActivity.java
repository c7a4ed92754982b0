/*
 * Invites another user into the current family, or, in edit mode, changes an existing member's
 * relation tag. On send, the relation and phone are checked, and the phone's user is looked up (or
 * the contact-picked user is reused). Institution, manager and already-in-family accounts are
 * rejected, and the invite is posted. Then a public IM group whose introduction JSON carries type
 * "family" and this familyCode is looked up, and created if absent. The invited user is added to
 * that group before the screen finishes with RESULT_OK. The fields user, relationSimpleBean and
 * familyCode are shared across these asynchronous callbacks.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.chat.EMContact;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.model.GroupProfile;
import com.tencent.qcloud.timchat.model.ProfileSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Family;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.GroupPickContactsActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.view.dialog.SingleChoiceDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyAddActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Chosen relation tag: null until picked in the dialog or matched from the incoming family,
     * and both send and update refuse to proceed while it is null.
     */
    private SimpleBean relationSimpleBean;
    /**
     * Built on the first tap of the tag row and then reused, so later taps reopen the same dialog
     * with its current selection.
     */
    private SingleChoiceDialog relationDialog;
    /**
     * Last looked-up user that passed the checks in getUserInfo or getUserInfoByPhone; reset to
     * null whenever a lookup is rejected, and later read by addGroup(String) for the id to invite.
     */
    private User user;
    /**
     * Passed to the invite endpoint and compared against each group's introduction to find or
     * create the family's IM group.
     */
    private String familyCode;

    private Family family;
    private boolean isEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.familyadd);
        // May be null when inviting from scratch; in edit mode update() reads its _id and
        // familyTag.
        family = (Family)getIntent().getSerializableExtra("family");
        isEdit = getIntent().getBooleanExtra("isEdit",false);
        familyCode = getIntent().getStringExtra("familyCode");
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("邀请家人");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("发送");
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        findViewById(R.id.family_tag).setOnClickListener(this);
        findViewById(R.id.contact).setOnClickListener(this);

        final List<SimpleBean> familyTagList = CommonData.getFamilyTagList();
        // Prefill happens only for a family that already has a tag other than the invite
        // placeholder name. The tag is matched by name against the shared tag list, so if no name
        // matches, the label still shows the name but relationSimpleBean stays null and the user
        // must pick again.
        if(family!=null&&family.familyTag!=null&&!"邀请家人".equals(family.familyTag.name)) {
            for (int i = 0; i < familyTagList.size(); i++) {
                if (familyTagList.get(i).name.equals(family.familyTag.name)) {
                    relationSimpleBean = familyTagList.get(i);
                    break;
                }
            }
            ((TextView) findViewById(R.id.family_tag_tv)).setText(family.familyTag.name);
            if (family.member != null) {
                ((TextView) findViewById(R.id.phone)).setText(family.member.mobile);
            }
        }

        // Edit mode hides the contact picker and locks the phone field, so only the relation tag
        // can change.
        if(isEdit){
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("编辑家人");
            ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("确认");
            findViewById(R.id.contact).setVisibility(View.GONE);
            findViewById(R.id.phone).setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the single-choice contact picker launched from onClick; the picked
        // contact's username is used as the user id for the lookup.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    EMContact easeUser = data.getParcelableExtra("easeUser");
                    if (easeUser != null) {
                        getUserInfo(easeUser.getUsername());
                    }
                }
            }
        }
    }

    /**
     * Edit path: posts the family record id with the newly chosen tag id, and returns the updated
     * family to the caller through the result intent.
     */
    private void update(){
        if (relationSimpleBean == null) {
            Toast.makeText(context, "请选择与孩子的关系", Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("modelId", family._id);
        params.put("familyTag", relationSimpleBean.id);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/family/front/edit", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The family object is changed in place so the returned extra carries the new tag
                // id and name.
                family.familyTag._id = relationSimpleBean.id;
                family.familyTag.name = relationSimpleBean.name;
                setResult(RESULT_OK, new Intent().putExtra("family", family));
                FamilyAddActivity.this.finish();
            }
        });
    }

    /**
     * Looks up a picked contact by id and applies the same rejections as the phone lookup. On
     * success it only fills the phone field (cursor at the end) and keeps user, so pressing send
     * with that phone skips a second lookup.
     */
    private void getUserInfo(String userid){
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/selectsingle/"+userid, null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                user  = HttpTool.getReponseBean(jsonObject,User.class);
                if(user==null){
                    Toast.makeText(context, "没有找到该用户，请重新输入！", Toast.LENGTH_SHORT).show();
                }else if(user.institutionId!=null||user.isManager==1) {
                    Toast.makeText(context, "该账号为机构账号，无法加入家庭", Toast.LENGTH_SHORT).show();
                    user = null;
                }else if(user.familyTag!=null){
                    Toast.makeText(context, "对方已加入家庭，无法再次加入家庭", Toast.LENGTH_SHORT).show();
                    user = null;
                }else{
                    EditText editText = (EditText) findViewById(R.id.phone);
                    editText.setText(user.mobile);
                    editText.setSelection(editText.getText().length());
                }
            }
        });
    }

    /**
     * Sends the invite for the given user id; callers reach it only after relationSimpleBean was
     * checked in onClick. The IM group step starts only once the server accepts.
     */
    private void addFamily(String userid){
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("familyCode", familyCode);
        params.put("familyTag", relationSimpleBean.id);
        params.put("userId", userid);
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/family/front/invite", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                addGroup(user);
            }
        });
    }

    /**
     * Fetches all relation tags and replaces CommonData.familyTagList with them. Each entry keeps
     * only _id and name, and optString turns a missing field into an empty string rather than
     * failing.
     */
    public static void getFamilyTag(final Context context){
        HttpTool.doPost(context, CommonData.SERVER + "/api/family/select/tags", null, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                List<SimpleBean> list = new ArrayList<SimpleBean>();
                JSONArray array = jsonObject.optJSONArray("result");
                for (int i=0;i<array.length();i++){
                    JSONObject json = array.optJSONObject(i);
                    SimpleBean simpleBean = new SimpleBean(json.optString("_id"),json.optString("name"));
                    list.add(simpleBean);
                }
                CommonData.familyTagList = list;
            }
        });
    }

    /**
     * Looks up a user by the typed mobile number. If the user passes the same checks as
     * getUserInfo, the invite is sent straight away instead of waiting for another tap.
     */
    private void getUserInfoByPhone(String phone){
        showProgress();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", phone);
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/selectbymobile", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                user = HttpTool.getReponseBean(jsonObject, User.class);
                if(user==null){
                    Toast.makeText(context, "没有找到该用户，请重新输入！", Toast.LENGTH_SHORT).show();
                }else if(user.institutionId!=null||user.isManager==1) {
                    Toast.makeText(context, "该账号为机构账号，无法加入家庭", Toast.LENGTH_SHORT).show();
                    user = null;
                } else if(user.familyTag!=null){
                    Toast.makeText(context, "对方已加入家庭，无法再次加入家庭", Toast.LENGTH_SHORT).show();
                    user = null;
                }else{
                    addFamily(user._id);
                }
            }
        });
    }

    /**
     * Scans the cached public groups and stops at the first GroupProfile whose introduction parses
     * as JSON with type "family" and a familyCode equal to this screen's. Groups that are not
     * GroupProfile, have an empty introduction, or have unparsable JSON are skipped.
     */
    private void addGroup(User user){
        showProgress();
        List<ProfileSummary> grouplist = GroupInfo.getInstance().getGroupListByType("Public");
        ProfileSummary familyGroup = null;
        // Look for the public group whose introduction JSON marks it as this family's group
        for (ProfileSummary profileSummary : grouplist) {
            if (profileSummary instanceof GroupProfile){
                GroupProfile groupProfile = (GroupProfile) profileSummary;
                String introduction = groupProfile.getProfile().getGroupIntroduction();
                if(TextUtils.isEmpty(introduction)){
                    continue;
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(introduction);
                        String type = jsonObject.optString("type");
                        if("family".equals(type)) {
                            String code = jsonObject.optString("familyCode");
                            if(familyCode.equals(code)){
                                familyGroup = profileSummary;
                                System.out.println("GroupName："+familyGroup.getName());
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }
                }


            } else {
                continue;
            }
        }

        // No matching group yet, so one is created; createGroup then calls addGroup(String) with
        // the new id, so both branches end in the same invite.
        if(familyGroup==null){
            createGroup();
        }else{
            addGroup(familyGroup.getIdentify());
        }
    }

    /**
     * Invites the id held in the user field, not a parameter, so user must still be set from the
     * lookup. The SDK's own error text is shown on failure.
     */
    private void addGroup(String groupId){
        List<String> members = new ArrayList<>();
        members.add(user._id);
        TIMGroupManagerExt.getInstance().inviteGroupMember(groupId, members, new TIMValueCallBack() {
            @Override
            public void onError(int code, String desc) {
                dismissProgress();
                Toast.makeText(getApplicationContext(),desc,Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object o) {
                Toast.makeText(context, "添加成功", Toast.LENGTH_SHORT).show();
                dismissProgress();
                // Unlike update(), no family extra is returned; the caller only learns that the
                // invite succeeded.
                setResult(RESULT_OK);
                FamilyAddActivity.this.finish();
            }
        });
    }

    /**
     * The group is named from the current user's nickname, with no initial members. Its
     * introduction stores type, familyCode and createby, the keys addGroup(User) searches for, so
     * later invites reuse this group instead of creating another.
     */
    private void createGroup(){
        try {
            String groupName = CommonData.user.nickName+"家庭群";
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type","family");
            jsonObject.put("familyCode",familyCode);
            jsonObject.put("createby",CommonData.user._id);
            GroupManagerPresenter.createGroup(groupName, "Public", new ArrayList<String>(), jsonObject.toString(), new TIMValueCallBack<String>() {
                @Override
                public void onError(int code, String desc) {
                    dismissProgress();
                    // Error code 80001 gets its own failure message resource, and every other code
                    // gets the generic one.
                    if (code == 80001) {
                        Toast.makeText(context, getString(R.string.create_group_fail_because_wording), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.create_group_fail), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(String data) {
                    // On success the SDK passes the new group's id, which is used directly for the
                    // invite.
                    addGroup(data);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.titlelayout_left_btn:
                FamilyAddActivity.this.finish();
                break;
            case R.id.family_tag:
                // The tag list is captured once when the dialog is built, so tags loaded later
                // into CommonData do not appear until the activity is recreated.
                if (relationDialog == null) {
                    final List<SimpleBean> familyTagList = CommonData.getFamilyTagList();
                    final TextView relationTextView = (TextView) findViewById(R.id.family_tag_tv);
                    relationDialog = new SingleChoiceDialog<SimpleBean>(context, "选择与小孩关系", familyTagList, "name", new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            relationSimpleBean = familyTagList.get(position);
                            relationTextView.setText(relationSimpleBean.name);
                        }
                    });
                    // Preselects the family's current tag by name so the dialog opens on it.
                    if(family!=null) {
                        for (int i = 0; i < familyTagList.size(); i++) {
                            if (familyTagList.get(i).name.equals(family.familyTag.name)) {
                                relationDialog.setChoiceindex(i);
                                break;
                            }
                        }
                    }
                    relationDialog.setVisibilitySize(7);
                }
                relationDialog.show();
                break;
            case R.id.contact:
                Intent intent = new Intent(context, GroupPickContactsActivity.class);
                intent.putExtra("singleChoice", true);
                // Request code 1 must match the check in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.titlelayout_func_btn:
                // Edit mode runs update(), which does its own relation check; add mode checks the
                // relation and a non-empty phone before any network call.
                if(isEdit){
                    update();
                }else {
                if (relationSimpleBean == null) {
                    Toast.makeText(context, "请选择与孩子的关系", Toast.LENGTH_SHORT).show();
                    break;
                }
                String phone = ((EditText) findViewById(R.id.phone)).getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(context, "请输入手机号码", Toast.LENGTH_SHORT).show();
                    break;
                }
                // A user from the contact picker is reused only if the phone field still equals
                // that user's mobile. For example, if a contact with mobile A is picked and the
                // field is then changed to B, user.mobile is A, so B is looked up afresh.
                if (user == null || (!phone.equals(user.mobile))) {
                    getUserInfoByPhone(phone);
                    break;
                } else {
                    addFamily(user._id);
                }
            }
                break;
        }
    }
}
