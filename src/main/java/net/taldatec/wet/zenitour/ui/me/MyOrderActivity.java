package net.taldatec.wet.zenitour.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Order;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.util.MoneyUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;

public class MyOrderActivity extends BaseActivity implements View.OnClickListener {
    private View emptyView;
    private int index = 1;
    private int size = 10;
    private List<Order> list;
    private ListView listView;
    private MyAdapter adapter;
    private String key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myorder_list);

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("我的订单");

        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listview);
        setRefreshView(listView);

        View view = LayoutInflater.from(context).inflate(R.layout.empty_header_view, listView, false);
        emptyView = view.findViewById(R.id.empty_content);

        ((TextView) view.findViewById(R.id.empty_content_tv)).setText("亲，你还没有订购任何产品！");
        view.findViewById(R.id.empty_content_iv).setVisibility(View.VISIBLE);
        view.findViewById(R.id.empty_content_tv).setVisibility(View.VISIBLE);
        view.findViewById(R.id.dialog_btn).setVisibility(View.VISIBLE);
        view.findViewById(R.id.dialog_btn).setOnClickListener(this);
        ((ImageView) view.findViewById(R.id.empty_content_iv)).setImageResource(R.drawable.empty_order);


        if (CommonData.user != null && CommonData.user.isManager == 1) {
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("活动订单");

            ((TextView) view.findViewById(R.id.empty_content_tv)).setText("亲，暂时没有人订购产品！");
            view.findViewById(R.id.dialog_btn).setVisibility(View.GONE);
        }

        EditText editText = (EditText) findViewById(R.id.search_et);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        key = editText.getText().toString();
                        showProgress();
                        getData(true);
                    }
                }
                return false;
            }
        });

        listView.addHeaderView(view);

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
        int pageNo = index + 1;
        if (isrefresh) {
            pageNo = 1;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("pageSize", size);
        param.put("pageNo", pageNo);
        if (!TextUtils.isEmpty(key)) {
            param.put("mobileOrActivity", key);
        }

        HttpTool.doPost(context, CommonData.SERVER + "/api/order/front/select", param, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject obj) throws Exception {
                dismissProgress();
                setRefreshing(false);
                List<Order> page = HttpTool.getReponseBeanList(obj, Order.class);
                if (isrefresh) {
                    index = 1;
                    list = page;
                    if (list == null || list.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                } else {
                    index++;
                    list.addAll(page);
                }

                if (list != null && list.size() == index * size) {
                    setLoadMoreEnbled(true);
                } else {
                    setLoadMoreEnbled(false);
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String error) throws Exception {
                dismissProgress();

                setRefreshing(false);
                super.onFail(code, error);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
                break;
            case R.id.dialog_btn:
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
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
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.myorder_list_item, null);
            }

            final Order bean = list.get(i);

            if (bean.activityId != null) {
                String url = CommonData.SERVER + "/api";
                if (bean.activityId.headPic != null && !bean.activityId.headPic.isEmpty()) {
                    url += bean.activityId.headPic.get(0);
                }
                SimpleImageLoader.display(context, (ImageView) view.findViewById(R.id.image), url);
                ((TextView) view.findViewById(R.id.name)).setText(bean.activityId.name);
            } else {
                ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.default_img);
                ((TextView) view.findViewById(R.id.name)).setText("");
            }
            String status = "";
            List<SimpleBean> statusList = CommonData.getStatusList();
            for (SimpleBean simpleBean : statusList) {
                if (simpleBean.id.equals("" + bean.status)) {
                    status = simpleBean.name;
                    break;
                }
            }
            if(1==bean.status){
                view.findViewById(R.id.status).setBackgroundResource(R.drawable.status_bg1);
                ((TextView)view.findViewById(R.id.status)).setTextColor(0xfff5d597);
            }else if(2==bean.status){
                view.findViewById(R.id.status).setBackgroundResource(R.drawable.status_bg2);
                ((TextView)view.findViewById(R.id.status)).setTextColor(0xffaadb90);
            }else if(3==bean.status){
                view.findViewById(R.id.status).setBackgroundResource(R.drawable.status_bg3);
                ((TextView)view.findViewById(R.id.status)).setTextColor(0xffe55a98);
            }
            ((TextView) view.findViewById(R.id.status)).setText(status);
            ((TextView) view.findViewById(R.id.num)).setText(bean.productNum + "");
            ((TextView) view.findViewById(R.id.label)).setText(bean.instName);
            ((TextView) view.findViewById(R.id.product_name)).setText(bean.product.explain);
            //自定义的订金
            try {
                String price = bean.orderPrice;
                if (TextUtils.isEmpty(price)) {
                    price = bean.product.earnestCost;
                }
                ((TextView) view.findViewById(R.id.money)).setText("¥" + MoneyUtil.toYuan(Integer.valueOf(MoneyUtil.toFen(price)) * bean.productNum + ""));
            } catch (Exception e) {
                e.printStackTrace();
                ((TextView) view.findViewById(R.id.money)).setText("");
            }
            ((TextView) view.findViewById(R.id.time)).setText(bean.addDateTime);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, OrderDetailActivity.class).putExtra("order", bean));
                }
            });
            return view;
        }
    }
}
