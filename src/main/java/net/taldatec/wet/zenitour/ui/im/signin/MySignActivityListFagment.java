/*
 * Lists the chat groups the current user can sign in to, and opens a sign-in detail screen for the
 * group tapped. On each resume, refresh() scans the groups held by the Hyphenate client for ones
 * whose description is JSON with type "activity". Managers see only the groups they own, and that
 * list is shown at once. Other users get getData() instead, which posts to the server and merges
 * the server's group list with the local one. Both paths rebuild GroupAdapter over the grouplist
 * field, and a header row in the ListView doubles as the empty-state view.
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

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.SignBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySignActivityListFagment extends BaseFragment {
    // sign list
    public static final String TAG = "MySignListActivity";
    /**
     * Backs the adapter and the item clicks; refresh and getData replace or refill it, and index i
     * here is list position i + 1 because of the header row.
     */
    protected List<SignBean> grouplist = new ArrayList<SignBean>();
    private GroupAdapter groupAdapter;
    private InputMethodManager inputMethodManager;
    private ListView groupListView;
    /**
     * Inner view of the header, shown when grouplist is empty and hidden otherwise; the header row
     * itself stays at list position 0 either way.
     */
    private View emptyView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.em_fragment_groups, null);
        inputMethodManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        groupListView = (ListView) rootView.findViewById(R.id.listview);

        View headerView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, groupListView, false);
        emptyView = headerView.findViewById(R.id.empty_content);

        ((TextView) headerView.findViewById(R.id.empty_content_tv)).setText("亲，你还没有签到数据！");
        headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.empty_sign);

        // The header takes list position 0, which is why the click handler subtracts one before
        // indexing grouplist.
        groupListView.addHeaderView(headerView);

        setRefreshView(groupListView);

        // Starts over the empty field list; real rows only arrive when refresh() runs from
        // onResume.
        groupAdapter = new GroupAdapter(context, 1, grouplist);
        groupListView.setAdapter(groupAdapter);

        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the empty-state header and opens nothing; e.g. a tap at position 3
                // opens grouplist entry 2.
                if (position != 0) {
                    Intent intent;
                    intent = new Intent(context, SignDetailActivity.class);
                    intent.putExtra("groupId", grouplist.get(position - 1).groupId);
                    intent.putExtra("groupName", grouplist.get(position - 1).groupName);
                    startActivity(intent);
                }
            }
        });
        groupListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the soft keyboard on any touch of the list, unless the window's soft input
                // state is already hidden or no view has focus; returning false lets the list
                // still scroll and deliver clicks.
                if (context.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        && context.getCurrentFocus() != null)
                    inputMethodManager.hideSoftInputFromWindow(context.getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        return rootView;
    }

    @Override
    protected void onRefresh() {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not only when the view is first created.
        refresh();
    }

    private void refresh() {
        // Reads the groups the Hyphenate client already holds; a null result leaves the local list
        // empty.
        List<EMGroup> data = EMClient.getInstance().groupManager().getAllGroups();
        ArrayList<SignBean> grouplist = new ArrayList<>();
        if (data != null)
            for (EMGroup emGroup : data) {
                emGroup.getExtension();
                String description = emGroup.getDescription();
                // A group counts only if its description parses as JSON with type "activity"; a
                // malformed description logs the JSONException and the group is skipped.
                if (!TextUtils.isEmpty(description)) {
                    try {
                        JSONObject jsonObject = new JSONObject(description);
                        String type = jsonObject.optString("type");
                        if ("activity".equals(type)) {
                            SignBean bean = new SignBean();
                            bean.groupId = emGroup.getGroupId();
                            bean.groupName = emGroup.getGroupName();

                            // A manager keeps only the groups whose owner equals their own user
                            // id; any other user keeps every activity group.
                            if (CommonData.user.isManager == 1) {
                                if (CommonData.user._id.equals(emGroup.getOwner()))
                                    grouplist.add(bean);
                            } else
                                grouplist.add(bean);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        // Managers are served from the local scan alone; other users hand it to getData, and their
        // list fills only once the server replies.
        if (CommonData.user.isManager == 1) {
            setRefreshing(false);
            MySignActivityListFagment.this.grouplist = grouplist;
            if (MySignActivityListFagment.this.grouplist.isEmpty())
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
            // A new adapter is needed because the field now points to a different list, while the
            // old adapter still wraps the previous one.
            groupAdapter = new GroupAdapter(context, 1, MySignActivityListFagment.this.grouplist);
            groupListView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();
        } else
            getData(grouplist);
    }

    /**
     * list holds the locally found groups; the merged result goes into the grouplist field, not
     * into list.
     */
    private void getData(final ArrayList<SignBean> list) {
        HttpTool.doPost(context, CommonData.SERVER + "/api/signin/front/signingroup", null, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                MySignActivityListFagment.this.setRefreshing(false);
                // Refills the current field list in place, so each reply starts from server data
                // only.
                grouplist.clear();
                JSONArray result = jsonObject.optJSONArray("result");
                if (result != null)
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject json = result.optJSONObject(i);
                        SignBean bean = new SignBean();
                        bean.groupId = json.optString("groupId");
                        bean.groupName = json.optString("groupName");
                        grouplist.add(bean);
                    }
                // Appends local groups the server did not return, matched by groupId; e.g. server
                // A,B and local B,C give A,B,C, with server rows first.
                for (SignBean group : list) {
                    boolean found = false;
                    for (int i = 0; i < grouplist.size(); i++) {
                        if (group.groupId.equals(grouplist.get(i).groupId)) {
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
                groupAdapter = new GroupAdapter(MySignActivityListFagment.this.context, 1, grouplist);
                groupListView.setAdapter(groupAdapter);
                groupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                // Ends the refresh and leaves error handling to HttpListener; the list keeps what
                // it showed before.
                MySignActivityListFagment.this.setRefreshing(false);
                super.onFail(code, message);
            }
        });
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
            // Reuses a recycled row when ListView passes one in, and only the group name is set on
            // it.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.em_row_group, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.name)).setText(getItem(position).groupName);

            return convertView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }
    }
}
