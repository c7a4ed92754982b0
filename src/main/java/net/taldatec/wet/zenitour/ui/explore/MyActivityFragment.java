/*
 * Shows a paged list of activities fetched from the server's select/attention endpoint, with an
 * empty-state header when nothing comes back. onCreateView builds the list, attaches MyAdapter and
 * requests page 1. onRefresh, setFilter and a successful return from the detail screen also reload
 * page 1, while onLoadingMore requests the next page. The field list holds every loaded row and
 * index counts the pages loaded; the response callback updates both, decides whether load-more
 * stays on and tells the adapter to redraw.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.app.Activity;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.bean.Institution;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;

import org.json.JSONObject;

public class MyActivityFragment extends BaseFragment implements View.OnClickListener, ScrollableHelper.ScrollableContainer {

    private View rootView;

    private ListView listView;

    private List<ActivityBean> list;

    private Institution institution;

    private MyAdapter adapter;

    private View emptyView;

    /**
     * Number of the last page loaded. It starts at 1, is reset to 1 by each refresh response and
     * rises only when a load-more response arrives, so a failed request leaves it unchanged.
     */
    private int index = 1;
    /**
     * Sent as pageSize, and also used to judge whether another page may exist.
     */
    private int size = 10;

    /**
     * Filter choices stored by setFilter; a null bean or an empty id leaves that filter out of the
     * request.
     */
    private SimpleBean type = null, subject = null, age = null, city = null, sort = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.explore_list, null);
        listView = (ListView) rootView.findViewById(R.id.listview);
        setRefreshView(listView);

        // The header stays in the list at all times; only its inner empty_content view is shown or
        // hidden by the refresh callback, based on whether any rows came back.
        View header = LayoutInflater.from(context).inflate(R.layout.empty_header_view,listView,false);
        emptyView = header.findViewById(R.id.empty_content);
        ((TextView)header.findViewById(R.id.empty_content_tv)).setText("亲，你还没有关注任何活动！");
        header.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        header.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        header.findViewById(R.id.dialog_btn).setVisibility(View.VISIBLE);
        ((TextView) header.findViewById(R.id.dialog_btn)).setText("去看看");
        // Routes the button's click to this fragment's onClick, which opens MainActivity.
        header.findViewById(R.id.dialog_btn).setOnClickListener(this);
        ((ImageView)header.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.empty_collect);
        listView.addHeaderView(header);
        listView.addFooterView(LayoutInflater.from(context).inflate(R.layout.list_empty_footer,listView,false));
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        // The first load counts as a refresh, so it asks for page 1 and resets index.
        getData(true);
        return rootView;
    }

    @Override
    protected void onRefresh() {
        getData(true);
    }

    @Override
    protected void onLoadingMore() {
        getData(false);
    }


    /**
     * All five filters are replaced together, so passing null for one of them clears it. The list
     * is then reloaded from page 1.
     */
    public void setFilter(SimpleBean type, SimpleBean subject, SimpleBean age, SimpleBean city, SimpleBean sort) {
        this.type = type;
        this.subject = subject;
        this.age = age;
        this.city = city;
        this.sort = sort;
        showProgress();
        getData(true);
    }

    private void getData(final boolean isrefresh) {
        // A refresh always asks for page 1; load-more asks for the page after index. For example,
        // after two pages have loaded, index is 2 and the request uses pageNo 3.
        int page = isrefresh ? 1 : index + 1;
        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", size);
        params.put("pageNo", page);
        if (sort != null && !TextUtils.isEmpty(sort.id)) {
            params.put("sortType", sort.id);
        }
        // The city id is sent under the country key here and again under the city key below.
        if (city != null && !TextUtils.isEmpty(city.id)) {
            params.put("country", city.id);
        }
        if (type != null && !TextUtils.isEmpty(type.id)) {
            params.put("type", type.id);
        }

        if (subject != null && !TextUtils.isEmpty(subject.id)) {
            params.put("subject", subject.id);
        }
        if (city != null && !TextUtils.isEmpty(city.id)) {
            params.put("city", city.id);
        }
        // This writes the same value to the same map key as before, so the map still holds
        // sortType once.
        if (sort != null && !TextUtils.isEmpty(sort.id)) {
            params.put("sortType", sort.id);
        }
        if (age != null && !TextUtils.isEmpty(age.id)) {
            params.put("ageSize", age.id);
        }
        HttpTool.doPost(context, CommonData.SERVER + "/api/activity/front/select/attention", params, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // Stops the refresh indicator before the response is parsed.
                setRefreshing(false);
                List<ActivityBean> list = HttpTool.getReponseBeanList(jsonObject, ActivityBean.class);
                // A refresh replaces the shared list; load-more appends the new page to it.
                if (isrefresh) {
                    index = 1;
                    MyActivityFragment.this.list = list;
                    if (MyActivityFragment.this.list == null|| MyActivityFragment.this.list.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    index++;
                    MyActivityFragment.this.list.addAll(list);
                }
                // Load-more stays on only while every page has come back full. With size 10, 20
                // rows after page 2 keep it on, while 17 rows turn it off.
                if (MyActivityFragment.this.list != null && MyActivityFragment.this.list.size() == index * size) {
                    setLoadMoreEnbled(true);
                } else {
                    setLoadMoreEnbled(false);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String msg) throws Exception {
                // Stops the indicator, then falls back to HttpListener's own failure handling.
                setRefreshing(false);
                super.onFail(code, msg);
            }
        });
    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.dialog_btn:
                i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
                break;
            // context is used as an Activity here, so the back button in the title bar closes the
            // host screen.
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the detail launch in getView. A RESULT_OK return reloads page 1
        // so the list reflects any change made on that screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 1){
            showProgress();
            getData(true);
        }
    }

    /**
     * Gives ScrollableHelper the list as the view whose scroll position it checks.
     */
    @Override
    public View getScrollableView() {
        return listView;
    }

    /**
     * Reads the fragment's list field directly, so it must be notified after each change to that
     * field. ListView wraps it for the header and footer, so positions passed to getView are data
     * positions.
     */
    public class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                // Recycled views reuse the ViewHolder stored in the tag, which avoids repeated
                // findViewById calls.
                view = LayoutInflater.from(context).inflate(R.layout.explore_activity_list_item, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            final ActivityBean bean = list.get(i);
            if (viewHolder != null) {
                // With no head pictures, the URL is only the server's /api prefix; otherwise the
                // first picture path is appended to it.
                String url = CommonData.SERVER + "/api";
                if (bean.headPic != null && !bean.headPic.isEmpty()) {
                    url += bean.headPic.get(0);
                }
                SimpleImageLoader.display(context, viewHolder.mImage, url);
                viewHolder.mName.setText(bean.name);
                String label = "";
                // Uses the institution's name as the label, or an empty string when the activity
                // has none.
                if (bean.institutionId != null) {
                    label = bean.institutionId.name;
                }
                viewHolder.mLabel.setText(label);
                viewHolder.mAddress.setText(bean.getAddressStr());
                String actiontime = "";
                if (bean.actionTime != null) {
                    // Each action-time code is looked up by id in CommonData's list and replaced
                    // by its name. Matched names are joined with "、", so two matches give
                    // "name1、name2", and codes with no match add nothing.
                    for (int j = 0; j < bean.actionTime.size(); j++) {
                        // This local list hides the fragment's list field inside the loop.
                        List<SimpleBean> list = CommonData.getActionTimeList();
                        for (SimpleBean b : list) {
                            if (!b.id.equals(bean.actionTime.get(j))) {
                                continue;
                            }
                            if (j == 0) {
                                actiontime += b.name;
                            } else {
                                actiontime += "、" + b.name;
                            }
                            break;
                        }
                    }
                }
                viewHolder.mActiontime.setText(actiontime);
                viewHolder.mAge.setText(bean.getAgeStr());

                // The collect view is always hidden in this list.
                viewHolder.mCollect.setVisibility(View.GONE);
                // activityPreferential decides the price area. With "0", only the fee icon shows.
                // With "1", the price shows with the icon_th image. Any other value shows the
                // price with no icon.
                if ("0".equals(bean.activityPreferential)){
                    viewHolder.prise_ll.setVisibility(View.GONE);
                    viewHolder.mFee.setVisibility(View.VISIBLE);
                    viewHolder.mFee.setImageResource(R.drawable.icon_fee);
                }else if ("1".equals((bean.activityPreferential))){
                    viewHolder.prise_ll.setVisibility(View.VISIBLE);
                    viewHolder.mFee.setVisibility(View.VISIBLE);
                    viewHolder.mFee.setImageResource(R.drawable.icon_th);
                    viewHolder.mPrise.setText(bean.productPrice);
                }else{
                    viewHolder.prise_ll.setVisibility(View.VISIBLE);
                    viewHolder.mFee.setVisibility(View.GONE);
                    viewHolder.mPrise.setText(bean.productPrice);
                }
                // Without any product entries, the price row is hidden whatever the branch above
                // chose.
                if(bean.product == null || bean.product.isEmpty()){
                    viewHolder.prise_ll.setVisibility(View.GONE);
                }
            }

            // The listener is set again on each bind, so a recycled row opens the bean it is
            // showing now. The detail screen is started for result with request code 1.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(context, ActivityDetailActivity.class).putExtra("activityBean", bean),1);
                }
            });
            return view;
        }

        /**
         * Holds the row's child views, looked up once when the row is inflated.
         */
        public class ViewHolder {

            public View rootView;
            public ImageView mImage;
            public TextView mName;
            public TextView mLabel;
            public TextView mAddress;
            public TextView mCollect;
            public TextView mActiontime;
            public TextView mAge;
            public TextView mPrise;
            public View prise_ll;
            public ImageView mFee;

            public ViewHolder(View rootView) {
                this.rootView = rootView;
                this.mImage = (ImageView) rootView.findViewById(R.id.image);
                this.mName = (TextView) rootView.findViewById(R.id.name);
                this.mLabel = (TextView) rootView.findViewById(R.id.label);
                this.mAddress = (TextView) rootView.findViewById(R.id.address);
                this.mCollect = (TextView) rootView.findViewById(R.id.collect);
                this.mActiontime = (TextView) rootView.findViewById(R.id.actiontime);
                this.mAge = (TextView) rootView.findViewById(R.id.age);
                this.mPrise = (TextView) rootView.findViewById(R.id.prise);
                this.prise_ll = rootView.findViewById(R.id.prise_ll);
                this.mFee = (ImageView) rootView.findViewById(R.id.fee);
            }
        }
    }
}
