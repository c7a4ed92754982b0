/*
 * Shows the family members handed over by the calling screen and lets the user edit or delete
 * them, keeping the family's Tencent IM group in step. Edit and delete on a row are allowed when
 * the intent marks the user as manager or when the row is the user's own entry; otherwise a dialog
 * asks them to contact the manager. Edits open FamilyAddActivity and come back through
 * onActivityResult, which updates the held list. Deletes are posted to the server and then either
 * remove the member from the matching group, quit it, or dismiss it. Both paths set RESULT_OK so
 * the caller knows the list changed.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupManager;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.model.GroupProfile;
import com.tencent.qcloud.timchat.model.ProfileSummary;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Family;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyManagerActivity extends BaseActivity implements View.OnClickListener {
    private MyAdapter    adapter;
    /**
     * Member list from the intent, changed in place by onActivityResult and delete; when it is
     * null the adapter reports zero rows.
     */
    private ArrayList<Family> familyList;
    private View         emptyView;
    private ListView     listView;
    /**
     * 1 when the current user manages the family (read from the intent, default 0). It widens edit
     * and delete rights, and it chooses between removing another member and quitting the group.
     */
    private int          isManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.space_list);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("成员管理");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        familyList = (ArrayList<Family>) getIntent().getSerializableExtra("familyList");
        isManager = getIntent().getIntExtra("isManager",0);
        listView = (ListView) findViewById(R.id.listview);
        // Inflated against the ListView without attaching, so the header gets list-compatible
        // layout params.
        View headerView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
        emptyView = headerView.findViewById(R.id.empty_content);
        ((TextView) headerView.findViewById(R.id.empty_content_tv)).setText("没有找到记录哦！");
        headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.list_empty);
        // The header is added before setAdapter, which older Android versions require. The
        // ListView then shifts positions itself, so getView's position still indexes familyList
        // from 0.
        listView.addHeaderView(headerView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the edit launch in getView. Only familyTag.name is copied back,
        // matched by _id, so any other field changed by the editor is not shown here.
        if(resultCode == RESULT_OK && requestCode == 1) {
            Family family = (Family) data.getSerializableExtra("family");
            for(Family f : familyList) {
                if (f._id.equals(family._id)) {
                    f.familyTag.name = family.familyTag.name;
                    break;
                }
            }
            // Marks the result as changed for the opening screen even though this screen stays
            // open.
            setResult(RESULT_OK);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
        }
    }

    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return familyList == null ? 0 : familyList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused. A new one is inflated with no parent.
            if (view == null)
                view = LayoutInflater.from(context).inflate(R.layout.family_manager_item, null);
            final Family bean = familyList.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(bean.familyTag.name);
            // The row's own isManager flag drives the badge. It is hidden explicitly because a
            // recycled view keeps the visibility of its previous row.
            if (bean.isManager == 1) {
                view.findViewById(R.id.family_manager).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.family_manager)).setImageResource(R.drawable.family_manager);
            } else {
                view.findViewById(R.id.family_manager).setVisibility(View.GONE);
            }
            if (bean.member != null && !TextUtils.isEmpty(bean.member.headPic)) {
                // headPic is a server path appended after SERVER + "/api", so "/img/a.png" loads
                // SERVER/api/img/a.png, with the default head shown while loading.
                SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + bean.member.headPic, R.drawable.default_headimg);
            } else {
                ((ImageView) view.findViewById(R.id.user_headimg)).setImageResource(R.drawable.default_headimg);
            }
            // Listeners are set again on every bind so a recycled row acts on the bean it now
            // shows, not the one it first held.
            view.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with isManager 0, a row for another person or with no member shows
                    // the dialog, while the user's own row opens the editor. With isManager 1,
                    // every row opens the editor.
                    if(isManager!=1 && (bean.member==null || !bean.member._id.equals(CommonData.user._id))){
                        CommonDialog dialog = new CommonDialog(context, R.drawable.icon_sb_dialog, "亲，请联系管理员编辑！", null, "我知道了", null, null, null);
                        dialog.show();
                    }else {
                        // The family is sent for editing under request code 1, which
                        // onActivityResult matches.
                        startActivityForResult(new Intent(context, FamilyAddActivity.class).putExtra("family", bean).putExtra("isEdit", true), 1);
                    }
                }
            });
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The same permission rule as edit, so a non-manager can delete only their own
                    // entry.
                    if(isManager!=1 && (bean.member==null || !bean.member._id.equals(CommonData.user._id))){
                        CommonDialog dialog = new CommonDialog(context, R.drawable.icon_sb_dialog, "亲，请联系管理员删除！", null, "我知道了", null, null, null);
                        dialog.show();
                    }else {
                        // Only the confirm button carries a listener, so only confirming reaches
                        // delete.
                        CommonDialog dialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认删除成员吗？", null, "取消", "确认", null,
                                new View.OnClickListener(){
                                    @Override
                                    public void onClick(View view) {
                                        //删除接口
                                        delete(bean);
                                    }
                                });
                        dialog.show();
                    }

                }
            });
            return view;
        }
    }

    //删除接口
    private void delete(final Family family){
        // The family's _id goes in the URL path with no body. The list and the chat group change
        // only inside onComplete, after the server answers.
        HttpTool.doPost(context, CommonData.SERVER + "/api/family/front/delete/" + family._id, null,
                new HttpListener(context) {
                    @Override
                    public void onComplete(JSONObject jsonObject) throws Exception {
                        // Removes the same object taken from the list by getView.
                        familyList.remove(family);
                        setResult(RESULT_OK);
                        // When the user deletes their own entry, a manager dismisses the whole
                        // group and a member quits it. The screen then closes because the user no
                        // longer belongs to the family.
                        if(family.member!=null && family.member._id.equals(CommonData.user._id)){
                            if(isManager==1){
                                deleteGroup(family.familyCode);
                            }else {
                                deleteUserForGroup(family.familyCode, family.member._id);
                            }
                            finish();
                        }else{
                            // Another member's row removes that member from the group. A row with
                            // no member only leaves the list.
                            if(family.member!=null)
                                deleteUserForGroup(family.familyCode, family.member._id);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    //解散群
    private void deleteGroup(final String familyCode) {
        // Scans the cached public groups. A family group is recognised by its introduction holding
        // JSON with "type" equal to "family" and a matching "familyCode".
        List<ProfileSummary> grouplist = GroupInfo.getInstance().getGroupListByType("Public");
        for (ProfileSummary profileSummary : grouplist) {
            if (profileSummary instanceof GroupProfile) {
                // An introduction that is empty is skipped, and one that is not valid JSON is
                // logged in the catch and skipped.
                String description = ((GroupProfile) profileSummary).getProfile().getGroupIntroduction();
                if (!TextUtils.isEmpty(description)) {

                    try {
                        JSONObject jsonObject = new JSONObject(description);
                        String type = jsonObject.optString("type");
                        if("family".equals(type)){
                            if(familyCode.equals(jsonObject.optString("familyCode"))){
                                // The loop does not stop at the first match, so every group
                                // carrying this familyCode is dismissed. A failure shows the
                                // server's description as a toast.
                                GroupManagerPresenter.dismissGroup(profileSummary.getIdentify(), new TIMCallBack() {
                                    @Override
                                    public void onError(int code, String desc) {
                                        Toast.makeText(getApplicationContext(), desc, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onSuccess() {
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 从群里删除成员（非管理员则退出群）
     */
    private void deleteUserForGroup(final String familyCode,final String userid) {
        // Finds the family's groups with the same introduction matching as deleteGroup.
        List<ProfileSummary> grouplist = GroupInfo.getInstance().getGroupListByType("Public");
        for (ProfileSummary profileSummary : grouplist) {
            if (profileSummary instanceof GroupProfile) {
                String description = ((GroupProfile) profileSummary).getProfile().getGroupIntroduction();
                if (!TextUtils.isEmpty(description)) {

                    try {
                        JSONObject jsonObject = new JSONObject(description);
                        String type = jsonObject.optString("type");
                        if("family".equals(type)){
                            if(familyCode.equals(jsonObject.optString("familyCode"))){
                                // As manager, the given user is removed from each matching group.
                                // Otherwise the current user quits it, and userid is not used on
                                // that path.
                                if(isManager==1) {
                                    List<String> list = new ArrayList<String>();
                                    list.add(userid);
                                    // The delete call takes a list of ids. Here it holds exactly
                                    // one, the deleted member.
                                    TIMGroupManagerExt.DeleteMemberParam param = new TIMGroupManagerExt.DeleteMemberParam(profileSummary.getIdentify(), list);
                                    TIMGroupManagerExt.getInstance().deleteGroupMember(param, new TIMValueCallBack<List<TIMGroupMemberResult>>() {
                                        @Override
                                        public void onError(int code, String desc) {
                                            // Errors are only shown as toasts. The server-side
                                            // delete has already succeeded and the row is already
                                            // gone.
                                            Toast.makeText(context, desc, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onSuccess(List<TIMGroupMemberResult> timGroupMemberResults) {

                                        }
                                    });
                                }else {
                                    // Quitting is chosen only when isManager is not 1, which
                                    // delete reaches only when the user removes their own entry.
                                    TIMGroupManager.getInstance().quitGroup(profileSummary.getIdentify(), new TIMCallBack() {
                                        @Override
                                        public void onError(int code, String msg) {
                                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onSuccess() {

                                        }
                                    });
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
