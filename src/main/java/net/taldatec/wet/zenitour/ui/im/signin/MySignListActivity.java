/*
 * Activity version of the sign-in list, reading groups from the Tencent IM GroupInfo cache.
 * refresh() runs on each resume and on pull-to-refresh. It keeps public groups whose introduction
 * is JSON of type "activity" or "activity_goods", and copies the JSON "desc" and the type into
 * each SignBean. Managers see that local list directly and get a title-bar add button that opens
 * NewGroupActivity. Other users' lists come from getData(), which merges the server's groups with
 * the local ones. Tapping a row opens SignDetailActivity with the group's id, name, description
 * and a sign type flag.
 */
package net.taldatec.wet.zenitour.ui.im.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.model.GroupProfile;
import com.tencent.qcloud.timchat.model.ProfileSummary;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.SignBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.NewGroupActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySignListActivity extends BaseActivity implements View.OnClickListener {
    // sign list
    public static final String TAG = "MySignListActivity";
    /**
     * Rows shown by the adapter; list position p maps to index p - 1 here because of the header
     * row.
     */
    protected List<SignBean> grouplist = new ArrayList<SignBean>();
    private GroupAdapter groupAdapter;
    private InputMethodManager inputMethodManager;
    private ListView groupListView;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.em_fragment_groups);

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("我的签到");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        // Only managers get the add button made visible and wired to onClick; other users never
        // have its listener set.
        if (CommonData.user.isManager == 1) {
            findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_title_add, 0, 0, 0);
            findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        }
        inputMethodManager = (InputMethodManager) MySignListActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        groupListView = (ListView) findViewById(R.id.listview);

        View headerView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, groupListView, false);
        emptyView = headerView.findViewById(R.id.empty_content);

        ((TextView) headerView.findViewById(R.id.empty_content_tv)).setText("亲，你还没有签到数据！");
        headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.empty_sign);

        // The header sits at list position 0, so item clicks subtract one before indexing
        // grouplist.
        groupListView.addHeaderView(headerView);

        setRefreshView(groupListView);

        groupAdapter = new GroupAdapter(this, 1, grouplist);
        groupListView.setAdapter(groupAdapter);

        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips the header at position 0; e.g. position 2 reads grouplist index 1.
                if (position != 0) {
                    Intent intent;
                    intent = new Intent(MySignListActivity.this, SignDetailActivity.class);
                    intent.putExtra("groupId", grouplist.get(position - 1).groupId);
                    intent.putExtra("groupName", grouplist.get(position - 1).groupName);
                    // signType is "1" for "activity_goods" groups and "0" for anything else,
                    // including server-only rows whose type getData never sets.
                    String type = "0";
                    if ("activity_goods".equals(grouplist.get(position - 1).type)) {
                        type = "1";
                    }
                    intent.putExtra("signType", type);
                    intent.putExtra("description", grouplist.get(position - 1).description);
                    startActivity(intent);
                }
            }
        });
        groupListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard when the list is touched, unless the input state is already
                // hidden or no view has focus; returning false keeps scrolling and clicks working.
                if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
    }

    @Override
    protected void onRefresh() {
        // Pull-to-refresh reruns the same scan that onResume does.
        refresh();
    }


    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // Only GroupProfile entries in this list are checked, since they are the ones cast to read
        // a group introduction.
        List<ProfileSummary> groups = GroupInfo.getInstance().getGroupListByType("Public");
        ArrayList<SignBean> grouplist = new ArrayList<>();
        for (ProfileSummary group : groups) {
            if(group instanceof GroupProfile) {
                String introduction = ((GroupProfile) group).getProfile().getGroupIntroduction();
                if (!TextUtils.isEmpty(introduction)) {
                    try {
                        JSONObject jsonObject = new JSONObject(introduction);
                        String type = jsonObject.optString("type");
                        // Both activity types are kept; desc and type from the introduction JSON
                        // feed the row's description and the click's signType.
                        if ("activity".equals(type) || "activity_goods".equals(type)) {
                            SignBean bean = new SignBean();
                            bean.groupId = group.getIdentify();
                            bean.groupName = group.getName();
                            bean.description = jsonObject.optString("desc");
                            bean.type  = type;
                            if (CommonData.user.isManager == 1)
                                grouplist.add(bean);
                            else
                                grouplist.add(bean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        // Managers see the local scan at once; other users wait for getData, which merges it with
        // the server's list.
        if (CommonData.user.isManager == 1) {
            setRefreshing(false);
            MySignListActivity.this.grouplist = grouplist;
            if (MySignListActivity.this.grouplist.isEmpty())
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
            // A fresh adapter is needed because the field was just reassigned, and the old adapter
            // still wraps the previous list.
            groupAdapter = new GroupAdapter(context, 1, MySignListActivity.this.grouplist);
            groupListView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();
        } else
            getData(grouplist);
    }

    /**
     * list is the local scan result; the merged rows end up in the grouplist field, which is
     * cleared first so each reply starts from server data.
     */
    private void getData(final ArrayList<SignBean> list) {
        HttpTool.doPost(context, CommonData.SERVER + "/api/signin/front/signingroup", null, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                MySignListActivity.this.setRefreshing(false);
                grouplist.clear();
                JSONArray result = jsonObject.optJSONArray("result");
                if (result != null)
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject json = result.optJSONObject(i);
                        SignBean bean = new SignBean();
                        bean.groupId = json.optString("groupId");
                        bean.groupName = json.optString("groupName");
                        // Server rows bring their own description, but their type comes only from
                        // a matching local group in the merge below.
                        bean.description = json.optString("description");
                        grouplist.add(bean);
                    }
                // Merges by groupId: server A,B plus local B (type "activity_goods") and C give A,
                // then B carrying the local type, then C appended at the end.
                for (SignBean group : list) {
                    boolean found = false;
                    for (int i = 0; i < grouplist.size(); i++) {
                        if (group.groupId.equals(grouplist.get(i).groupId)) {
                            grouplist.get(i).type = group.type; // 服务器不给群类型
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        grouplist.add(group);
                    }
                }
                if (grouplist.isEmpty())
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
                // Rebuilt over the field list so the rows and item clicks read the same merged
                // data.
                groupAdapter = new GroupAdapter(MySignListActivity.this.context, 1, grouplist);
                groupListView.setAdapter(groupAdapter);
                groupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                // Ends the refresh and defers to HttpListener for the error; the rows shown before
                // stay in place.
                MySignListActivity.this.setRefreshing(false);
                super.onFail(code, message);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlelayout_func_btn:
                // Request code 0; the list is reloaded by onResume when this screen comes back to
                // the front.
                startActivityForResult(new Intent(MySignListActivity.this, NewGroupActivity.class), 0);
                break;
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
        }
    }

    /**
     * group adapter
     */
    public class GroupAdapter extends ArrayAdapter<SignBean> {

        private LayoutInflater inflater;

        public GroupAdapter(Context context, int res, List<SignBean> groups) {
            super(context, res, groups);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when ListView passes one in; otherwise it inflates
            // mysign_list_item without attaching it to the parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.mysign_list_item, parent, false);
            }
            // The description is shown blank when it is the literal text "null", which org.json's
            // optString returns for a JSON null value.
            SignBean bean = getItem(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(bean.groupName);
            ((TextView) convertView.findViewById(R.id.desc)).setText("null".equals(bean.description) ? "" : bean.description);

            return convertView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }
    }
}
