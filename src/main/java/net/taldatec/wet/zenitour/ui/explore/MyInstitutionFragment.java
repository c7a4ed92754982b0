/*
 * Shows a paged list of the institutions the user follows, loaded by POST from the server and
 * shown through the inner adapter. getData is the only loader: refresh requests page 1 and
 * replaces the list, while load-more asks for the next page and appends to it. The index, list and
 * filter fields are shared between the loader, its response callback and the adapter. Tapping a
 * row opens the detail screen with request code 1, and an OK result for that code reloads the
 * list. The header's button sends the user to the main screen when nothing is followed.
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
import net.taldatec.wet.zenitour.bean.Institution;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;
import net.taldatec.wet.zenitour.common.CommonData;

public class MyInstitutionFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Number of the last page merged into the list, starting from 1; page size is fixed at 10.
     */
    private int index = 1;
    private int size = 10;

    /**
     * Backing data for the adapter. It is replaced on refresh and appended to on load-more, and
     * stays null until the first response arrives.
     */
    private List<Institution> list;
    private MyAdapter adapter;

    private View rootView;

    private ListView listView;

    /**
     * Empty-state panel inside the list header. It is made visible only when a refresh returns a
     * null or empty list.
     */
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.explore_list, null);

        listView = (ListView) rootView.findViewById(R.id.listview);
        setRefreshView(listView);
        View headerView = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
        emptyView = headerView.findViewById(R.id.empty_content);
        ((TextView) headerView.findViewById(R.id.empty_content_tv)).setText("亲，你还没有关注任何机构！");
        headerView.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.dialog_btn).setVisibility(View.VISIBLE);
        ((TextView) headerView.findViewById(R.id.dialog_btn)).setText("去看看");
        headerView.findViewById(R.id.dialog_btn).setOnClickListener(this);
        ((ImageView) headerView.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.empty_collect);

        // Header and footer are added before setAdapter, which ListView on older platform versions
        // requires.
        listView.addHeaderView(headerView);
        listView.addFooterView(LayoutInflater.from(context).inflate(R.layout.list_empty_footer, listView, false));
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        getData(true);

        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the one used when a row opens InstitutionDetailActivity, so only
        // an OK return from that screen triggers a reload.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            showProgress();

            getData(true);
        }
    }

    /**
     * Optional filters set through setFilter. Any filter that is null, or whose id is empty, is
     * left out of the request.
     */
    private SimpleBean type = null;
    private SimpleBean subject = null;
    private SimpleBean age = null;
    private SimpleBean city = null;
    private SimpleBean sort = null;

    /**
     * Replaces all five filters at once, so passing null clears that filter. It then reloads from
     * page 1 with the progress indicator shown.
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

    @Override
    protected void onRefresh() {
        getData(true);
    }

    @Override
    protected void onLoadingMore() {
        getData(false);
    }

    private void getData(final boolean isrefresh) {
        // Load-more asks for the page after the last one merged, so with index 2 it requests page
        // 3, while refresh always asks for page 1.
        int number = index + 1;
        if (isrefresh) {
            number = 1;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", size);
        params.put("pageNo", number);

        if (sort != null && !TextUtils.isEmpty(sort.id)) {
            params.put("sortType", sort.id);
        }

        // The city id is sent twice, under both the country key and the city key.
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

        if (sort != null && !TextUtils.isEmpty(sort.id)) {
            params.put("sortType", sort.id);
        }

        if (age != null && !TextUtils.isEmpty(age.id)) {
            params.put("ageSize", age.id);
        }

        HttpTool.doPost(context, CommonData.SERVER + "/api/institution/front/select/attention", params, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                setRefreshing(false);
                // Parses the response's bean list into Institution objects.
                List<Institution> data = HttpTool.getReponseBeanList(jsonObject, Institution.class);

                if (isrefresh) {
                    // A refresh resets paging so that the next load-more asks for page 2.
                    index = 1;

                    list = data;
                    if (MyInstitutionFragment.this.list == null || MyInstitutionFragment.this.list.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    // Only a successful append advances index, so a failed load-more retries the
                    // same page.
                    index++;

                    list.addAll(data);
                }

                // More pages are assumed only while every loaded page was full. For example, after
                // 2 pages of size 10, a list of 20 enables load-more, but 17 disables it.
                if (MyInstitutionFragment.this.list != null && MyInstitutionFragment.this.list.size() == index * size) {
                    setLoadMoreEnbled(true);
                } else {
                    setLoadMoreEnbled(false);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                // Stops the refresh spinner before the base listener handles the failure.
                setRefreshing(false);
                super.onFail(code, message);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            // Empty-state button: returns to MainActivity with CLEAR_TOP, so an existing instance
            // is brought forward rather than stacked, and passes type "1" as an extra.
            case R.id.dialog_btn:
                Intent i = new Intent(context, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("type", "1");
                context.startActivity(i);
                break;
        }
    }

    public class MyAdapter extends BaseAdapter {

        public MyAdapter() {
        }

        @Override
        public int getCount() {
            // The count follows the list field directly, so a row count of 0 before data arrives
            // lets the header and footer show alone.
            return list == null ? 0 : list.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are not looked up through getItem or getItemId; each row's click listener
            // holds its own bean.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycles row views. A new view is inflated only when none is given, and its holder
            // is stored in the view's tag for reuse.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.explore_institution_list_item, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Institution bean = list.get(i);
            if (holder != null) {
                // The logo field is appended to the server's /api base to form the image URL.
                String url = CommonData.SERVER + "/api" + bean.logo;
                SimpleImageLoader.display(context, holder.mImage, url);
                holder.mName.setText(bean.name);
                holder.mLabel.setText(bean.note);
                holder.mAddress.setText(bean.getAddressStr());
                holder.mAge.setText(bean.getAgeStr());
                holder.mActiontime.setText(bean.phone);
                // The collect control in the item layout is always hidden on this screen.
                holder.mCollect.setVisibility(View.GONE);
            }

            // The listener is rebound on every call so that a recycled row opens the bean it now
            // shows, not the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(context, InstitutionDetailActivity.class).putExtra("institution", bean), 1);
                }
            });
            return view;
        }

        /**
         * Caches the item layout's child views so each bind avoids repeated findViewById calls;
         * mPrise and mFee are looked up but not set in getView.
         */
        public class ViewHolder {
            public View rootView;
            public ImageView mImage;
            public TextView mName;
            public TextView mCollect;
            public TextView mLabel;
            public TextView mAge;

            public TextView mPrise;
            public TextView mActiontime;
            public TextView mAddress;
            public ImageView mFee;

            public ViewHolder(View rootView) {
                this.rootView = rootView;
                this.mImage = (ImageView) rootView.findViewById(R.id.image);
                this.mName = (TextView) rootView.findViewById(R.id.name);
                this.mCollect = (TextView) rootView.findViewById(R.id.collect);
                this.mLabel = (TextView) rootView.findViewById(R.id.label);
                this.mAge = (TextView) rootView.findViewById(R.id.age);
                this.mAddress = (TextView) rootView.findViewById(R.id.address);
                this.mActiontime = (TextView) rootView.findViewById(R.id.actiontime);
                this.mPrise = (TextView) rootView.findViewById(R.id.prise);
                this.mFee = (ImageView) rootView.findViewById(R.id.fee);
            }
        }
    }
}
