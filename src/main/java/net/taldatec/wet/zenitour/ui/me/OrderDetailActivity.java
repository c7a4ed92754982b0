/*
 * Shows one order's details. onCreate takes an Order passed in the intent under "order" and uses
 * only its _id to fetch a fresh copy through getData; pull-to-refresh runs the same fetch. The
 * HTTP callback replaces the order field with the parsed response and calls showView, which fills
 * the views bound once in initView. initView has to run after setContentView and before any
 * response arrives, because showView writes straight into those fields.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Order;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;

import org.json.JSONObject;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    private ImageView image;
    private TextView name;
    private TextView status;
    private TextView label;
    private TextView order_num;
    private TextView time;
    private TextView product_name;
    private TextView num;
    private TextView money;
    private TextView product_info;
    private TextView username;
    private TextView phone;
    private TextView remark;
    private LinearLayout pay_zfb;
    private LinearLayout pay_wx;
    /**
     * Starts as the intent's order and is replaced by each server response; onRefresh reads its
     * _id, so it must be non-null before any refresh.
     */
    private Order order;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderdetail);
        setRefreshView(R.id.scrollview);
        initView();
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("订单详情");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        // The intent must carry a serializable Order under "order"; without it order is null and
        // order._id on the next lines throws.
        order = (Order) this.getIntent().getSerializableExtra("order");
        showProgress();
        getData(order._id);
    }

    @Override
    protected void onRefresh() {
        getData(order._id);
    }

    private void showView() {
        // When the response has no activityId, this block is skipped and the image, name and cost
        // statement keep their layout contents.
        if (order.activityId != null) {
            // The image URL is the server base plus "/api" plus the first headPic path; with no
            // pictures the bare ".../api" URL still goes to the loader.
            String url = CommonData.SERVER + "/api";
            if (order.activityId.headPic != null && !order.activityId.headPic.isEmpty()) {
                url += order.activityId.headPic.get(0);
            }
            SimpleImageLoader.display(context, image, url);
            name.setText(order.activityId.name);
            String txt = order.activityId.costStatement;
            // Html.fromHtml collapses raw newlines, so they become <br /> to keep line breaks; a
            // null statement shows empty text.
            if (txt != null)
                txt = txt.replaceAll("\n", "<br />");
            ((TextView) findViewById(R.id.costStatement)).setText(txt == null ? "" : Html.fromHtml(txt));
        }
        order_num.setText(order.orderCode);
        label.setText(order.instName);
        String statusStr = "";
        // The integer status is matched against each SimpleBean id as a string, e.g. status 2
        // matches id "2"; with no match the label stays empty.
        List<SimpleBean> statusList = CommonData.getStatusList();
        for (SimpleBean simpleBean : statusList) {
            if (simpleBean.id.equals("" + order.status)) {
                statusStr = simpleBean.name;
                break;
            }
        }
        // Statuses 1 to 3 each get their own background and text colour; any other value keeps
        // whatever styling the status view already had.
        if (1 == order.status) {
            findViewById(R.id.status).setBackgroundResource(R.drawable.status_bg1);
            ((TextView) findViewById(R.id.status)).setTextColor(0xfff5d597);
        } else if (2 == order.status) {
            findViewById(R.id.status).setBackgroundResource(R.drawable.status_bg2);
            ((TextView) findViewById(R.id.status)).setTextColor(0xffaadb90);
        } else if (3 == order.status) {
            findViewById(R.id.status).setBackgroundResource(R.drawable.status_bg3);
            ((TextView) findViewById(R.id.status)).setTextColor(0xffe55a98);
        }
        status.setText(statusStr);
        time.setText(order.addDateTime);
        product_name.setText(order.product.explain);
        num.setText("x" + order.productNum);
        // Shows orderPrice when it is non-empty, otherwise the product's earnestCost, e.g.
        // orderPrice "" and earnestCost "200" gives "¥200".
        money.setText("¥" + (!TextUtils.isEmpty(order.orderPrice) ? order.orderPrice : order.product.earnestCost));
        product_info.setText(order.product.note);
        username.setText(order.name);
        phone.setText(order.mobile);
        // A null or empty remark shows the "无" placeholder text.
        remark.setText(TextUtils.isEmpty(order.remark) ? "无" : order.remark);
        // payType 1 shows only the pay_zfb row and 2 only the pay_wx row; any other value hides
        // the whole payment section, pay_ll and pay_tv.
        if(order.payType ==1){
            pay_zfb.setVisibility(View.VISIBLE);
            pay_wx.setVisibility(View.GONE);
            findViewById(R.id.pay_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.pay_tv).setVisibility(View.VISIBLE);
        }else if(order.payType ==2){
            pay_zfb.setVisibility(View.GONE);
            pay_wx.setVisibility(View.VISIBLE);
            findViewById(R.id.pay_ll).setVisibility(View.VISIBLE);
            findViewById(R.id.pay_tv).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.pay_ll).setVisibility(View.GONE);
            findViewById(R.id.pay_tv).setVisibility(View.GONE);
        }
    }

    /**
     * Posts with no body, the id appended to the path; both outcomes stop the refresh indicator,
     * but only success redraws.
     */
    private void getData(String id) {
        HttpTool.doPost(context,
                CommonData.SERVER + "/api/order/front/selectsingle/" + id, null, new HttpListener(context) {

                    @Override
                    public void onComplete(JSONObject jsonObject) throws Exception {
                        setRefreshing(false);
                        // The parsed bean replaces the current order, so the next refresh uses the
                        // _id from this response.
                        order = HttpTool.getReponseBean(jsonObject, Order.class);
                        showView();
                    }

                    @Override
                    public void onFail(String code, String message) throws Exception {
                        // Runs the base listener's failure handling before stopping the refresh
                        // indicator.
                        super.onFail(code, message);
                        setRefreshing(false);
                    }

                });
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back button is registered with this listener.
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
        }
    }

    /**
     * Must run after setContentView so each lookup resolves against the orderdetail layout.
     */
    private void initView() {
        image = (ImageView) findViewById(R.id.image);
        name = (TextView) findViewById(R.id.name);
        status = (TextView) findViewById(R.id.status);
        label = (TextView) findViewById(R.id.label);
        order_num = (TextView) findViewById(R.id.order_num);
        time = (TextView) findViewById(R.id.time);
        product_name = (TextView) findViewById(R.id.product_name);
        num = (TextView) findViewById(R.id.num);
        money = (TextView) findViewById(R.id.money);
        product_info = (TextView) findViewById(R.id.product_info);
        username = (TextView) findViewById(R.id.username);
        phone = (TextView) findViewById(R.id.phone);
        remark = (TextView) findViewById(R.id.remark);
        pay_zfb = (LinearLayout) findViewById(R.id.pay_zfb);
        pay_wx = (LinearLayout) findViewById(R.id.pay_wx);
    }
}
