/*
 * Runs the online sign-up and payment screen for one product of an activity: it reads the
 * activity, product and starting quantity from the launching Intent, limits the quantity, shows
 * the total, and lets the user pick Alipay or WeChat. On confirm it saves an order, then either
 * joins the product's group chat right away (no earnest cost) or fetches payment parameters for
 * the saved orderId and opens the chosen payment SDK. A successful Alipay payment sends the
 * success broadcast, and the registered receiver then calls joinGroup. When that group join
 * reports error 10015, createGroup asks the server to create the group. Every successful path ends
 * in the success dialog. The fields num, payType and orderId are shared by the click handlers, the
 * network callbacks and the payment methods, and orderId must be set by the order-save callback
 * before getPayParams builds its URL.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxStatus;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.pay.AlipayPlatform;
import net.taldatec.wet.zenitour.pay.Result;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.ui.me.MyOrderActivity;
import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.util.MoneyUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.thirdsdk.WeChatShareUtil;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 活动报名
public class ApplyPayActivity extends BaseActivity implements View.OnClickListener{

    private TextView mConfirm;//确认
    private ImageView mNumMinus;//-
    private TextView mNumTv;//数量
    private ImageView mNumAdd;//+

    private ImageView mPayZfbIv;//支付宝图片
    private LinearLayout mPayZfb;//支付宝
    private ImageView mPayWxIv;//微信图片
    private LinearLayout mPayWx;//微信

    private TextView mTotalmoney;

    private ActivityBean.ProductBean productBean;

    /**
     * Number of places being booked. It starts from the "num" extra (default 1) and is changed
     * only by the +/- buttons, inside the range minbuynum..maxbuyer.
     */
    private int num;
    private String activityName;
    private String costStatement;
    private String manager_id;
    private ActivityBean activity;


    /**
     * Stays 1 unless the earnest cost is empty, "0" or "null", where onCreate sets 0 and hides the
     * payment choices. Clicking a payment row sets it to 1 or 2.
     */
    private int payType=1;//0,无需付款 1,支付宝 2，微信
    /**
     * Upper bound for num. It is the smaller of the product's maxBuyer and surplusNum after
     * negatives become 9999, or 0 when either is below 1.
     */
    private int maxbuyer=1;//最多报名数
    private int minbuynum=1;//最少购买数量
    /**
     * Order code from the order-save response, and it is appended to the payment URL in
     * getPayParams.
     */
    private String orderId;//订单号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.explore_apply_pay);
        TextView titlelayout_title_tv = (TextView) findViewById(R.id.titlelayout_title_tv);
        titlelayout_title_tv.setText("在线报名");
        View back = findViewById(R.id.titlelayout_left_btn);
        back.setOnClickListener(this);
        // The "productBean" extra is required, because its fields are read below without a null
        // check. The "activity" extra is read later by confirm and createGroup.
        activity = (ActivityBean) getIntent().getSerializableExtra("activity");
        costStatement = getIntent().getStringExtra("costStatement");
        activityName = getIntent().getStringExtra("activityName");
        productBean = (ActivityBean.ProductBean) getIntent().getSerializableExtra("productBean");
        String html = costStatement;
        // The cost statement is plain text with newlines, so they become <br /> before
        // Html.fromHtml, which would otherwise collapse them. A missing extra shows an empty text.
        if (html!=null)
            html = html.replaceAll("\n","<br />");
        ((TextView)findViewById(R.id.costStatement)).setText(Html.fromHtml(html != null ? html : ""));
        num = getIntent().getIntExtra("num",1);
        manager_id = getIntent().getStringExtra("manager_id");

        int surplusNum = productBean.surplusNum;
        int maxBuyer = productBean.maxBuyer;
        // A negative surplus or max buyer count is taken as unlimited and becomes 9999 for the
        // bound arithmetic. For example, surplusNum -1 and maxBuyer 5 give maxbuyer 5.
        if(surplusNum <0){
            surplusNum = 9999;
        }
        if(maxBuyer <0){
            maxBuyer = 9999;
        }
        // A count below 1 after that mapping means nothing can be bought, so maxbuyer is 0 and the
        // + button never increments. For example, surplusNum 3 and maxBuyer -1 (so 9999) give
        // maxbuyer 3.
        if(maxBuyer<1 ||surplusNum <1){
            maxbuyer = 0;
        }else{
            maxbuyer = maxBuyer>surplusNum?surplusNum:maxBuyer;
        }
        // A missing or non-positive minimum is raised to 1. The starting num from the Intent is
        // not clamped to this bound or to maxbuyer.
        if(productBean.minBuyNum <1){
            minbuynum = 1;
        }else{
            minbuynum = productBean.minBuyNum;
        }

        initView();
        mConfirm.setOnClickListener(this);
        ((TextView)findViewById(R.id.money)).setText(productBean.activityCost);
        findViewById(R.id.money_tv1).setVisibility(View.VISIBLE);
        findViewById(R.id.money1).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.money1)).setText("¥"+productBean.earnestCost);

        // The stock label follows the same convention as the bound: a negative surplus shows as
        // unlimited, zero as sold out, otherwise the raw number.
        String surplusNumStr = productBean.surplusNum+"";
        if(productBean.surplusNum <0){
            surplusNumStr = "无限";
        }else if(productBean.surplusNum ==0){
            surplusNumStr = "已售完";
        }

        ((TextView)findViewById(R.id.maxbuyer)).setText(surplusNumStr);
        ((TextView)findViewById(R.id.minbuynum)).setText(productBean.minBuyNum<1?"1":productBean.minBuyNum+"");
        // The earnest cost is the amount actually charged. When it is empty, "0" or the text
        // "null", the booking is free, so payment is switched off and its UI is hidden.
        if (TextUtils.isEmpty(productBean.earnestCost) || "0".equals(productBean.earnestCost) || "null".equals(productBean.earnestCost)) {
            payType = 0;
            findViewById(R.id.pay_ll).setVisibility(View.GONE);
            findViewById(R.id.pay_tv).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.name)).setText(productBean.explain);

        ((TextView)findViewById(R.id.label)).setText(productBean.note);
        mNumAdd.setOnClickListener(this);
        mNumMinus.setOnClickListener(this);
        mPayZfb.setOnClickListener(this);
        mPayWx.setOnClickListener(this);

        this.showTotalMoney();
        mNumTv.setText(num+"");
        // The receiver must be registered here and unregistered in onDestroy. The same action
        // string is broadcast by the Alipay success callback.
        registerReceiver(receiver, new IntentFilter("net.taldatec.wet.zenitour.broadcast.success"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Reacts to the payment-success broadcast by joining the product's chat group, and this is how
     * a paid booking reaches joinSuccess.
     */
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            joinGroup(productBean);
        }
    };

    /**
     * Final step of every booking path. The dialog cannot be dismissed, so the user must choose.
     * Both buttons finish every tracked activity except MainActivity, and the second button also
     * opens the order list.
     */
    private void joinSuccess() {
        CommonDialog dialog = new CommonDialog(context, R.drawable.icon_info_dialog, "亲，恭喜你报名成功！", null,
                "继续看看", "查看订单", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the detail screen from the tracked list before finishOther, which keeps
                // finishOther from handling it.
                ActivityManager.getInstance().remove(ActivityDetailActivity.class);
                ActivityManager.getInstance().finishOther(MainActivity.class);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityManager.getInstance().finishOther(MainActivity.class);
                Intent intent = new Intent(context, MyOrderActivity.class);
                context.startActivity(intent);
                finish();
            }
        });
        dialog.setCanClose(false);
        dialog.show();
    }

    /**
     * Asks to join the group whose id is the product _id. Error 10013 is handled as success, error
     * 10015 leads to createGroup, and any other error shows the SDK message as a toast.
     */
    private void joinGroup(final ActivityBean.ProductBean productBean) {
        GroupManagerPresenter.applyJoinGroup(productBean._id, "申请入群", new TIMCallBack() {

            @Override
            public void onError(int i, String s) {
                if (i == 10013) {
                    joinSuccess();
                } else if (i == 10015) {
                    createGroup(productBean);
                } else {
                    Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onSuccess() {
                joinSuccess();
            }
        });
    }

    /**
     * Asks the server to create the product's group. The group description and the manager list
     * are sent as JSON strings. If building that JSON throws, those two params may be missing, and
     * the request still goes out with product and groupname.
     */
    private void createGroup(final ActivityBean.ProductBean productBean) {
        String url = CommonData.SERVER + "/api/activity/front/create/group";
        Map<String, Object> params = new HashMap<String, Object>();
        try {
            JSONObject introduction = new JSONObject();
            introduction.put("type", "activity_goods");
            introduction.put("createby", CommonData.user._id);
            introduction.put("desc", activityName+"");
            introduction.put("goods_id", productBean._id);
            params.put("introduction", introduction.toString());
            JSONArray managerList = new JSONArray();
            // The manager list holds the activity manager's id, if one is set, followed by the id
            // of each sign-up manager, in list order.
            if (activity.manager!=null) {
                managerList.put(activity.manager._id);
            }
            if (activity.signManager!=null) {
                for (int i=0; i<activity.signManager.size(); i++) {
                    managerList.put(activity.signManager.get(i)._id);
                }
            }
            params.put("managerList", managerList.toString());
        }catch (JSONException e) {
            e.printStackTrace();
        }
        params.put("product", productBean._id);
        params.put("groupname", productBean.explain);
        // onResult dismisses the progress and shows success without inspecting the response.
        HttpTool.doPost(context, url, params, new HttpListener() {
            @Override
            public boolean onResult(String url, JSONObject jsonObject, AjaxStatus status) throws Exception {
                dismissProgress();
                joinSuccess();
                return true;
            }

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {}
        });
    }

    private void updateGroup(String groupId) {
        String url = CommonData.SERVER + "/api/activity/app/product/group";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("groupId", groupId);
        params.put("productId", productBean._id);
        HttpTool.doPost(context, url, params, new HttpListener() {
            @Override
            public boolean onResult(String url, JSONObject jsonObject, AjaxStatus status) throws Exception {
                dismissProgress();
                joinSuccess();
                return true;
            }

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {}
        });
    }

    /**
     * Computes the total as num times the earnest cost, in the integer unit from MoneyUtil.toFen,
     * and formats it back for display. For example, if toFen gives "5000" and num is 3,
     * MoneyUtil.format receives "15000". Any parse or format failure is printed, and the previous
     * total stays on screen.
     */
    private void showTotalMoney(){
        try{
            int earnestCost = Integer.valueOf(MoneyUtil.toFen(productBean.earnestCost));
            ((TextView)findViewById(R.id.totalmoney_tv)).setText("合计:");
            mTotalmoney.setText("¥"+ MoneyUtil.format(num*earnestCost +""));
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Checks the inputs in order (name, then phone, then a payment method when payment is needed)
     * and stops at the first failure with a toast. Otherwise it saves the order with the chosen
     * payType and quantity.
     */
    private void confirm() {
        String name = ((TextView) findViewById(R.id.username)).getText().toString().trim();
        String mobile = ((TextView) findViewById(R.id.phone)).getText().toString().trim();
        String remark = ((TextView) findViewById(R.id.remark)).getText().toString().trim();
        if(TextUtils.isEmpty(name)){
            Toast.makeText(context,"请输入联系人姓名",Toast.LENGTH_SHORT).show();
        }else if(TextUtils.isEmpty(mobile)){
            Toast.makeText(context,"请输入联系人电话",Toast.LENGTH_SHORT).show();
        }else if (!TextUtils.isEmpty(productBean.earnestCost) && !"null".equals(productBean.earnestCost) && !"0".equals(productBean.earnestCost) && payType == 0) {
            Toast.makeText(context, "请选择付款方式", Toast.LENGTH_SHORT).show();
        }else {
            Map<String, Object> params = new HashMap<String, Object>();
            String url = CommonData.SERVER + "/api/order/front/save";
            params.put("activityId", activity._id);
            params.put("product", productBean._id);
            params.put("name", name);
            params.put("mobile", mobile);
            params.put("remark", remark);
            params.put("payType", payType+"");
            params.put("productNum", num+"");
            this.showProgress();
            HttpTool.doPost(context, url, params, new HttpListener(context) {

                @Override
                public void onComplete(JSONObject jsonObject) throws Exception {
                    JSONObject result = jsonObject.optJSONObject("result");
                    // With a non-zero earnest cost, the saved order code is kept for getPayParams
                    // and the chosen payment starts. A free booking skips payment and goes
                    // straight to joinGroup.
                    if (!TextUtils.isEmpty(productBean.earnestCost) && !"null".equals(productBean.earnestCost) && !"0".equals(productBean.earnestCost)) {
                        orderId = result.optString("orderCode");
                        // A payType of 0 here starts no payment and shows no further UI.
                        if(payType==1){
                            payByZFB();
                        }else if(payType ==2){
                            payByWX();
                        }
                    }
                    else {
                        joinGroup(productBean);
                    }
                }
            });
        }
    }

    /**
     * Picks the Alipay or WeChat endpoint from payType and appends orderId, so it must run after
     * the order-save callback has set orderId. For payType 0 the URL stays empty. The
     * context-bound listener handles the HTTP response and passes the JSON on to the caller's
     * listener.
     */
    private void getPayParams(final HttpListener listener) {
        String url = "";
        if (payType == 1) {
            url = CommonData.SERVER + "/api/alipay/pay/"+orderId;
        }else if (payType ==2){
            url = CommonData.SERVER + "/api/wxpay/pay/"+orderId;
        }
        context.showProgress();
        HttpTool.doPost(context, url, null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                listener.onComplete(jsonObject);
            }
        });
    }

    /**
     * Passes the server's "result" string to AlipayPlatform as the order info and starts the
     * payment. The callback gets the payment outcome.
     */
    private void payByZFB(){
        getPayParams(new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                AlipayPlatform zfbPlatform = new AlipayPlatform(context, new AlipayPlatform.OnPayBackListener() {

                    @Override
                    public void onPayBack(Result result) {
                        // Result code "9000" means success. In that case the success broadcast
                        // goes to this screen's receiver, which continues with joinGroup.
                        if ("9000".equals(result.getResultCode())) {// 支付成功
                            Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show();
                            context.sendBroadcast(new Intent("net.taldatec.wet.zenitour.broadcast.success"));
                        } else {
                            String result_info = result.mResult;
                            System.out.println(result_info);
                            // Shows the known status text from Result.sResultStatus when one
                            // exists for the code, and otherwise falls back to the raw result
                            // text.
                            if (!TextUtils.isEmpty(Result.sResultStatus.get(result.getResultCode()))) {
                                result_info = Result.sResultStatus.get(result.getResultCode());
                            }
                            Toast.makeText(context, result_info, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                String result = jsonObject.optString("result");
                zfbPlatform.setOrderInfo(result);
                zfbPlatform.pay();
            }
        });
    }

    private void payByWX(){
        getPayParams(new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The WeChat payment parameters are in the "result" object. Without it, no request
                // is sent and nothing is shown.
                JSONObject body = jsonObject.optJSONObject("result");
                if (body != null) {
                    sendWXPayReq(body);
                }
            }
        });
    }

    /**
     * Builds a WeChat PayReq entirely from server-supplied fields, including the app id, which is
     * registered before sending. The package value is the fixed "Sign=WXPay" that the WeChat SDK
     * app-pay request uses.
     */
    private void sendWXPayReq(JSONObject body) {
        final String WXPAY_APP_ID = body.optString("appid");
        IWXAPI api = WXAPIFactory.createWXAPI(context, WXPAY_APP_ID);
        api.registerApp(WXPAY_APP_ID);
        PayReq req = new PayReq();
        req.appId = WXPAY_APP_ID;
        req.partnerId = body.optString("mch_id");
        req.prepayId = body.optString("prepay_id");
        req.nonceStr = body.optString("nonce_str");
        req.timeStamp = body.optString("timeStamp");
        req.packageValue = "Sign=WXPay";
        req.sign = body.optString("sign");
        api.sendReq(req);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The Back key is consumed and opens the same cancel-confirmation dialog as the title-bar
        // back button. Only its "确认" button finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CommonDialog commonDialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认取消订单吗？", null,
                    "取消", "确认",null,new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            commonDialog.show();
            return true;
        }
        // Other keys return false without calling super, so the superclass key handling is not run
        // for them.
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Only increments while below maxbuyer, so with maxbuyer 0 the count cannot grow. The
            // total is recomputed after each change.
            case R.id.num_add:// 数量增加
                if(num <maxbuyer){
                    num++;
                    mNumTv.setText(num+"");
                    this.showTotalMoney();
                }
                break;
            case R.id.num_minus:// 数量减少
                // Decrements only while above minbuynum, so the count cannot drop below the
                // product's minimum.
                if(num>minbuynum){
                    num--;
                    mNumTv.setText(num+"");
                    this.showTotalMoney();
                }
                break;
            case R.id.pay_zfb:// 支付宝
                // The two radio images are swapped by hand, and payType alone records which method
                // confirm and getPayParams use.
                payType = 1;
                mPayWxIv.setImageResource(R.drawable.icon_radio);
                mPayZfbIv.setImageResource(R.drawable.icon_radio_on);
                break;
            case R.id.pay_wx:// 微信
                payType = 2;
                mPayWxIv.setImageResource(R.drawable.icon_radio_on);
                mPayZfbIv.setImageResource(R.drawable.icon_radio);
                break;
            case R.id.confirm:
                // WeChat payment needs the WeChat app, so without it an informational dialog is
                // shown and no order is saved.
                if (payType == 2 && !WeChatShareUtil.isInstallWX(context)) {
                    CommonDialog dialog = new CommonDialog(context, R.drawable.icon_sb_dialog, "亲，请先安装微信！", null, "我知道了", null, null, null);
                    dialog.show();
                }
                else {
                    confirm();
                }
                break;
            case R.id.titlelayout_left_btn:// 返回
                CommonDialog commonDialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认取消订单吗？", null,
                        "取消", "确认",null, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                commonDialog.show();
                break;
        }
    }

    /**
     * Binds the views that the click handlers and showTotalMoney use. onCreate calls it before
     * setting listeners or showing the total.
     */
    private void initView() {
        mNumMinus = (ImageView) findViewById(R.id.num_minus);
        mNumTv = (TextView) findViewById(R.id.num_tv);
        mNumAdd = (ImageView) findViewById(R.id.num_add);
        mPayZfbIv = (ImageView) findViewById(R.id.pay_zfb_iv);
        mPayZfb = (LinearLayout) findViewById(R.id.pay_zfb);
        mPayWxIv = (ImageView) findViewById(R.id.pay_wx_iv);
        mPayWx = (LinearLayout) findViewById(R.id.pay_wx);
        mTotalmoney = (TextView) findViewById(R.id.totalmoney);
        mConfirm = (TextView) findViewById(R.id.confirm);
    }

}
