/*
 * Shows the sign-in groups the current user can open, and tapping a row opens SignDetailActivity
 * for that group. The list comes from the chat SDK's locally cached groups whose description JSON
 * has type "activity". Managers see only the groups they own. Other users get that local set
 * merged into the groups returned by the sign-in server endpoint. refresh() runs on resume, after
 * a successful pull-to-refresh, and when a local "action_group_changed" broadcast arrives while
 * the host activity is on top.
 */
package net.taldatec.wet.zenitour.ui.im.signin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.Toast;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.SignBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.NewGroupActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySignListFagment extends BaseFragment implements View.OnClickListener {
    public final static String TAG = "MySignListActivity";
    /**
     * Set in onCreateView and cleared in onDestroy, so it is non-null only while this fragment
     * exists with a created view or afterwards until destruction.
     */
    public static MySignListFagment instance;



    private InputMethodManager inputMethodManager;

    private ListView groupListView;
    /**
     * Backs the adapter; the manager path of refresh() replaces this reference with a new list,
     * while getData clears and refills it in place.
     */
    protected List<SignBean> grouplist = new ArrayList<>();

    private GroupAdapter groupAdapter;

    private View emptyView;
    private View rootView;
    private BroadcastReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context is used as the host activity throughout, since getWindow(), getCurrentFocus()
        // and finish() are called on it.
        rootView = LayoutInflater.from(context).inflate(R.layout.em_fragment_groups, null);
        instance = this;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        groupListView = (ListView) rootView.findViewById(R.id.listview);
        // The header stays at list position 0 even when data exists; only its empty_content child
        // is shown or hidden, so every item position is offset by one.
        View header = LayoutInflater.from(context).inflate(R.layout.empty_header_view, groupListView, false);
        emptyView = header.findViewById(R.id.empty_content);
        ((TextView) header.findViewById(R.id.empty_content_tv)).setText("亲，你还没有签到数据！");
        header.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        header.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) header.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.empty_sign);
        groupListView.addHeaderView(header);

        setRefreshView(groupListView);

        // The header is added before the adapter is set, which older Android versions require; the
        // resource id 1 is never inflated because GroupAdapter.getView supplies its own row
        // layout.
        groupAdapter = new GroupAdapter(context, 1, grouplist);
        groupListView.setAdapter(groupAdapter);
        // 注册item点击监听
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, so item n of grouplist sits at position n + 1.
                if (position != 0) {
                    Intent intent = new Intent(context, SignDetailActivity.class);
                    intent.putExtra("groupId", grouplist.get(position - 1).groupId);
                    intent.putExtra("groupName", grouplist.get(position - 1).groupName);
                    startActivity(intent);
                }
            }

        });
        groupListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the soft keyboard on any touch unless the window's soft input mode is
                // state-hidden; returning false lets scrolling and item clicks carry on normally.
                if (context.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (context.getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return false;
            }
        });


        registerGroupChangeReceiver();
        return rootView;
    }

    @Override
    protected void onRefresh() {
        // getJoinedGroupsFromServer blocks on the network and throws HyphenateException, so it
        // runs off the main thread; the outcome is posted to handler as message 0 (success) or 1
        // (failure).
        new Thread() {
            @Override
            public void run() {
                try {
                    // The returned groups are only printed; the displayed list is rebuilt
                    // afterwards by refresh() from getAllGroups().
                    List<EMGroup> grouplist = EMClient.getInstance().groupManager().getJoinedGroupsFromServer();

                    for (EMGroup emGroup : grouplist) {
                       String extension = emGroup.getExtension();
                        System.out.println(
                                "name=" + emGroup.getGroupName() + ", owner=" + emGroup.getOwner() + ", extension=" + extension + ", description=" + emGroup.getDescription());
                    }
                    handler.sendEmptyMessage(0);
                } catch (HyphenateException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    /**
     * Created when the fragment is constructed, so messages from the worker thread are handled on
     * that thread's looper; the refresh spinner stops for every message before the outcome is
     * acted on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setRefreshing(false);
            switch (msg.what) {
                case 0:
                    refresh();
                    break;
                case 1:
                    Toast.makeText(context, R.string.Failed_to_get_group_chat_information, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * 群组增加，删除，更新需要刷新列表 注册群变化的广播接受者
     */
    void registerGroupChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_group_changed");


        // Only refreshes when the top activity's class name matches the host activity's, so group
        // changes made while another screen is in front are picked up by onResume instead.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_group_changed")) {
                    if (EaseCommonUtils.getTopActivity(context).equals(MySignListFagment.this.context.getClass().getName())) {
                        refresh();
                    }
                }
            }
        };
        // Registered with the in-process LocalBroadcastManager in onCreateView and unregistered in
        // onDestroyView, so each created view holds exactly one registration.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }


    private void refresh() {

        // getAllGroups reads the SDK's local group cache, so this runs on the main thread without
        // a network call.
        List<EMGroup> grouplist = EMClient.getInstance().groupManager().getAllGroups();
        ArrayList<SignBean> listgroup = new ArrayList<>();
        if (grouplist != null) {
            for (EMGroup emGroup : grouplist) {
                // 仅显示活动群到列表中
                String description = emGroup.getDescription();
                // Groups with an empty description are skipped, as are descriptions that are not
                // valid JSON, via the caught JSONException below.
                if(TextUtils.isEmpty(description)){
                    continue;
                }
                JSONObject json = null;
                try {
                    json = new JSONObject(description);
                    String type = json.optString("type");
                    if("activity".equals(type)){
                        SignBean groupBean = new SignBean();
                        groupBean.groupId = emGroup.getGroupId();
                        groupBean.groupName = emGroup.getGroupName();
                        // isManager == 1 keeps only groups whose owner equals the current user's
                        // _id; any other value keeps every activity group.
                        if (CommonData.user.isManager == 1) {
                            if (CommonData.user._id.equals(emGroup.getOwner())) {
                                listgroup.add(groupBean);
                            }
                        }else{
                            listgroup.add(groupBean);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
        // Managers finish synchronously with the local list; other users hand it to getData, which
        // shows it only after the server responds.
        if (CommonData.user.isManager == 1) {
            setRefreshing(false);
            this.grouplist = listgroup;

            if (this.grouplist.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
            // A new adapter is needed because this.grouplist was just reassigned, and the old
            // adapter still holds the previous list.
            groupAdapter = new GroupAdapter(context, 1, this.grouplist);
            groupListView.setAdapter(groupAdapter);
            groupAdapter.notifyDataSetChanged();
        } else {
            getData(listgroup);
        }
    }

    /**
     * On success the list becomes the server's groups followed by local groups whose groupId the
     * server did not return. Example: server A, B and local B, C give A, B, C. On failure the list
     * is left unchanged.
     */
    private void getData(final ArrayList<SignBean> listgroup) {

        HttpTool.doPost(context, CommonData.SERVER + "/api/signin/front/signingroup", null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject response) throws Exception {
                setRefreshing(false);
                // Clearing the shared list first means repeated refreshes never stack duplicates
                // of earlier results.
                grouplist.clear();
                JSONArray result = response.optJSONArray("result");
                if (result != null) {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject json = result.optJSONObject(i);
                        SignBean groupBean = new SignBean();
                        // optString yields an empty string for a missing key, so a server entry
                        // without groupId still gets added and is compared as "".
                        groupBean.groupId = json.optString("groupId");
                        groupBean.groupName = json.optString("groupName");
                        grouplist.add(groupBean);
                    }

                }

                // Deduplication is by groupId only, with a nested scan costing local count times
                // merged count comparisons.
                for (SignBean signBean : listgroup) {
                    boolean iscontain = false;
                    for (int i = 0; i < grouplist.size(); i++) {
                        if (signBean.groupId.equals(grouplist.get(i).groupId)) {
                            iscontain = true;
                            break;
                        }
                    }
                    if (iscontain == false) {
                        grouplist.add(signBean);
                    }
                }
                if (grouplist.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                groupAdapter = new GroupAdapter(context, 1, grouplist);
                groupListView.setAdapter(groupAdapter);
                groupAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String msg) throws Exception {
                setRefreshing(false);
                super.onFail(code, msg);
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in registerGroupChangeReceiver so a destroyed view is no
        // longer refreshed by broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * 获取群组列表 adapter
     */
    public class GroupAdapter extends ArrayAdapter<SignBean> {

        private LayoutInflater inflater;

        /**
         * The adapter keeps the same List reference it is given, so later changes to that list
         * show after notifyDataSetChanged.
         */
        public GroupAdapter(Context context, int res, List<SignBean> groups) {
            super(context, res, groups);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are reused when convertView is supplied; only the name text is rebound per
                // position.
                convertView = inflater.inflate(R.layout.em_row_group, parent, false);
            }

            TextView name = (TextView) convertView.findViewById(R.id.name);
            SignBean group = getItem(position);
            name.setText(group.groupName);
            return convertView;
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            // 进入添加群页面
            case R.id.titlelayout_func_btn:
                // Opens NewGroupActivity with request code 0.
                startActivityForResult(new Intent(context, NewGroupActivity.class), 0);
                break;


            default:
                break;
        }
    }


}
