/*
 * Shows a paged list of sign-in records for one group, whose id and name arrive as intent extras.
 * getData posts pageNo, pageSize and groupId to the server, adding the user id for non-managers so
 * they see only their own records. A refresh replaces the list and a load-more appends to it.
 * MyAdapter renders each record with its date, avatar, names and sign-in/out times. Managers also
 * get a title button that opens SignDialog for this group.
 */
package net.taldatec.wet.zenitour.ui.im.signin;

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

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.SignBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;

public class SignDetailActivity extends BaseActivity implements View.OnClickListener {
    private String groupId;
    private String groupName;
    private String description;
    private String signType;
    private ListView listView;
    private View emptyView;

    /**
     * Null until the first successful refresh; getCount treats null as empty.
     */
    private List<SignBean> list;
    private MyAdapter adapter;
    /**
     * index counts the pages currently held in list, and size is the page size sent to the server.
     */
    private int index = 1;
    private int size = 10;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.space_list);
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        // signType and description are only forwarded to SignDialog; getStringExtra returns null
        // for them when the caller, such as MySignListFagment, puts only groupId and groupName.
        signType = getIntent().getStringExtra("signType");
        description = getIntent().getStringExtra("description");

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(groupName);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        if (CommonData.user.isManager == 1) {
            findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_sign, 0, 0, 0);
            ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("签到");
            findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        }
        listView = (ListView) findViewById(R.id.listview);
        setRefreshView(listView);

        // The header holds the empty placeholder; ListView wraps MyAdapter so the adapter's
        // indices exclude this header row.
        View header = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
        emptyView = header.findViewById(R.id.empty_content);
        ((TextView) header.findViewById(R.id.empty_content_tv)).setText("亲，你还没有签到数据！");
        header.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        header.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        ((ImageView) header.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.empty_sign);
        listView.addHeaderView(header);

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        getData(true);


    }


    @Override
    protected void onRefresh() {
        getData(true);
    }

    @Override
    protected void onLoadingMore() {
        getData(false);
    }

    private void getData(final boolean isrefresh) {
        // A load-more asks for the page after the ones held, for example pageNo 3 when index is 2,
        // while a refresh always asks for page 1.
        int pageNo = index + 1;
        if (isrefresh) {
            pageNo = 1;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", size);
        params.put("pageNo", pageNo);
        params.put("groupId", groupId);
        if (CommonData.user.isManager != 1) {
            // Without the user parameter a manager receives every member's records for the group.
            params.put("user", CommonData.user._id);
        }
        HttpTool.doPost(context, CommonData.SERVER + "/api/signin/front/select", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject response) throws Exception {
                setRefreshing(false);
                List<SignBean> page = HttpTool.getReponseBeanList(response, SignBean.class);

                if (isrefresh) {
                    index = 1;
                    list = page;
                    if (list == null || list.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    // index advances only after a successful response, so a failed load-more
                    // requests the same page again next time.
                    index += 1;
                    list.addAll(page);
                }
                // Load-more stays enabled only while every page came back full. Example with size
                // 10: a refresh returning 10 gives index 1 and 10 == 10, so it is enabled. A
                // following page of 4 gives index 2 and 14 != 20, so it is disabled.
                if (list != null && list.size() == (index * size)) {
                    setLoadMoreEnbled(true);
                } else {
                    setLoadMoreEnbled(false);
                }
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFail(String code, String msg) throws Exception {
                setRefreshing(false);
                super.onFail(code, msg);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            setRefreshing(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            case R.id.titlelayout_func_btn:
                // signType and description are passed through as received, possibly null.
                new SignDialog(context, groupId, groupName, signType, description).show();
                break;

            default:
                break;
        }
    }

    public class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.signdetail_item, null);
            }
            SignBean bean = list.get(i);
            ((TextView) view.findViewById(R.id.time)).setText(bean.addDate);
            // Avatar URL is the server base plus "/api" plus the user's headPic path, with
            // default_headimg as the placeholder.
            SimpleImageLoader.display(context, ((ImageView) view.findViewById(R.id.avatar)), CommonData.SERVER + "/api" + bean.attendUser.headPic, R.drawable.default_headimg);
            ((TextView) view.findViewById(R.id.name)).setText(bean.attendUser.nickName);
            // status is hidden explicitly when there is no family tag, because recycled rows may
            // still show a previous record's tag.
            if(bean.familyTag!=null){
                ((TextView) view.findViewById(R.id.status)).setText(bean.familyTag.name);
                view.findViewById(R.id.status).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.status).setVisibility(View.GONE);
            }
            ((TextView) view.findViewById(R.id.child)).setText("小孩:" + bean.child.name);
            // Builds one line per signDetail entry, each holding the begin time followed by "签到"
            // and then the end time followed by "签退". Entries are separated by newlines, and an
            // empty date leaves out that half of the line.
            String content = "";
            if (bean.signDetail != null) {
                for (int j = 0; j < bean.signDetail.size(); j++) {
                    if (j == 0) {
                        content += "";
                    } else {
                        content += "\n";
                    }
                    if (!TextUtils.isEmpty(bean.signDetail.get(j).signBeginDate)) {
                        try {
                            // The full "yyyy-MM-dd HH:mm:ss" timestamp is parsed and reformatted
                            // to keep only the time of day; a parse failure only prints the stack
                            // trace and leaves out that part.
                            content += new SimpleDateFormat("HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(bean.signDetail.get(j).signBeginDate)) + "签到\u3000\u3000";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(bean.signDetail.get(j).signEndDate)) {
                        try {
                            content += new SimpleDateFormat("HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(bean.signDetail.get(j).signEndDate)) + "签退";
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            ((TextView) view.findViewById(R.id.content)).setText(content);

            // Reset to visible first because a recycled row may have had its date hidden for an
            // earlier position.
            view.findViewById(R.id.time).setVisibility(View.VISIBLE);
            // Consecutive records with the same addDate show the date only on the first one, so
            // the list reads as date groups.
            if (i != 0) {
                SignBean previous = (SignBean) getItem(i - 1);
                // 与上一条日期相同时隐藏日期
                if (bean.addDate.equals(previous.addDate)) {
                    view.findViewById(R.id.time).setVisibility(View.GONE);
                }
            }
            return view;
        }
    }
}
