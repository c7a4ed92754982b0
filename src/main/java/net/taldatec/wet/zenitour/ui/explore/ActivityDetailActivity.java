/*
 * Shows one activity's details in a collapsing header above three swipeable tabs, and handles the
 * follow, chat, comment, enroll and share actions. onCreate reads the ActivityBean from the intent
 * and keeps only products whose status is 0. It builds three fragments that share one argument
 * bundle and wires the ViewPager, RadioGroup, sliding indicator and ScrollableLayout together,
 * then renders with showView and refreshes from the server with getData. activityBean is the
 * shared state: getData replaces it and calls showView again, while collect, chat, comment, enroll
 * and share read it. Weibo share results arrive through onCreate or onNewIntent and end in
 * onResponse.
 */
package net.taldatec.wet.zenitour.ui.explore;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.UIUtils;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.LoginActivity;
import net.taldatec.wet.zenitour.ui.me.UserInfoActivity;
import net.taldatec.wet.zenitour.ui.me.ViewPagerAdapter;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.ShareDialog;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableLayout;

import org.json.JSONObject;

/**
 * Acts as its own click listener for the title bar and bottom buttons, and as the Weibo response
 * callback; onResponse is reached through handleWeiboResponse calls made in onCreate and
 * onNewIntent.
 */
public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener, IWeiboHandler.Response {
    /**
     * Holds the activity being shown; getData replaces it with each successful server reply, and
     * collect changes its isConcern flag in place.
     */
    private ActivityBean activityBean;
    /**
     * Kept as a field so getData can pass the comment pictures to the info tab after each load or
     * failure.
     */
    private ActivityInfoFragment activityInfoFragment;
    /**
     * Kept so the comment button can start CommentActivity from this fragment, which routes the
     * result to the fragment rather than to this activity.
     */
    private CommentFragment commentFragment;
    // 微博分享接口实例
    private IWeiboShareAPI mWeiboShareAPI = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activitydetail);

        // 创建微博分享接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        // A non-null saved state means the activity is being recreated, so the intent may still
        // carry a share result from the Weibo client.
        if (savedInstanceState != null) {
            // 接收微博客户端返回的数据
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }

        // The title text starts hidden and the title bar starts fully transparent; onScroll later
        // fades the bar in and shows the title only when the header is fully collapsed.
        findViewById(R.id.titlelayout_title_tv).setVisibility(View.GONE);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_layout).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.titlelayout).setAlpha(0);

        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        findViewById(R.id.collect).setOnClickListener(this);
        findViewById(R.id.chat).setOnClickListener(this);
        findViewById(R.id.comment).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        ((TextView)findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_share, 0, 0, 0);
        activityBean = (ActivityBean) getIntent().getSerializableExtra("activityBean");
        // Without an activity there is nothing to display, so the only remaining job is to pass on
        // any Weibo result before closing.
        if (activityBean == null) {
            // 无活动数据时，仅接收微博客户端返回的数据后结束
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
            finish();
        } else {
            // Gathers every product whose status is not 0 and then removes them all, so only
            // status-0 products stay, e.g. statuses [0, 1, 0] leave two products; collecting first
            // avoids changing the list while indexing through it.
            if (activityBean.product != null) {
                List<ActivityBean.ProductBean> products = new ArrayList<>();
                for (int i = 0; i < activityBean.product.size(); i++) {
                    if (activityBean.product.get(i).status != 0) {
                        products.add(activityBean.product.get(i));
                    }
                }
                activityBean.product.removeAll(products);
            }
            ((TextView)findViewById(R.id.titlelayout_title_tv)).setText(activityBean.name);
            ArrayList<Fragment> list = new ArrayList<>();

            activityInfoFragment = new ActivityInfoFragment();
            // One bundle is shared by all three fragments, so each receives the same activityBean,
            // id and type 1.
            Bundle bundle = new Bundle();
            bundle.putSerializable("activityBean", activityBean);
            bundle.putString("id", activityBean._id);
            bundle.putInt("type", 1);
            activityInfoFragment.setArguments(bundle);
            list.add(activityInfoFragment);

            ApplyFragment applyFragment = new ApplyFragment();
            applyFragment.setArguments(bundle);
            list.add(applyFragment);
            commentFragment = new CommentFragment();
            commentFragment.setArguments(bundle);
            list.add(commentFragment);
            final View header = findViewById(R.id.header_view);
            final ScrollableLayout mScrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);
            final View titlelayout = findViewById(R.id.titlelayout);
            // The title bar's height is known only after layout, so it is read in the first
            // global-layout pass and handed to the scroll layout as its collapse limit.
            titlelayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void onGlobalLayout() {
                    int height = titlelayout.getHeight();
                    mScrollLayout.setTitleHeight(height);
                    // The listener removes itself after the first pass so the height is set once;
                    // removeOnGlobalLayoutListener exists only from Jelly Bean, and older versions
                    // use the deprecated name.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                        titlelayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else{
                        titlelayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            });
            mScrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {

                @Override
                public void onScroll(int currentY, int maxY) {
                    // Alpha follows the collapse fraction, e.g. currentY 150 of maxY 300 gives
                    // 0.5, and the title text appears only at currentY == maxY.
                    findViewById(R.id.titlelayout).setAlpha((float) currentY / (float) maxY);
                    findViewById(R.id.titlelayout_title_tv).setVisibility(currentY == maxY ? View.VISIBLE : View.GONE);

                    // The header moves at half the scroll speed for a parallax effect, e.g. 150 px
                    // of scroll shifts it by 75 px.
                    ViewHelper.setTranslationY(header, (float) (currentY * 0.5));

                }
            });

            final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            // There are three pages and the limit is 3, so no page falls outside the limit and the
            // ViewPager keeps all of them.
            viewPager.setOffscreenPageLimit(3);
            final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
            final View view = findViewById(R.id.indicate_view);
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    // Moves the underline between tabs while swiping; the RadioGroup's children
                    // must stay in the same order as the pages for getChildAt(position) to match.
                    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) view.getLayoutParams();
                    View tabView = radioGroup.getChildAt(position);
                    View nextTabView = radioGroup.getChildAt(position + 1);
                    int x = 0;
                    // The left margin is the sum of the widths of all tabs before position, plus
                    // the swiped fraction of the current tab, e.g. widths 200, 300, 250 at
                    // position 1 with offset 0.5 give 200 + 150 = 350.
                    for (int i = 0; i <= position; i++) {
                        if (i == position) {
                            x += (int) (radioGroup.getChildAt(i).getWidth() * offset);
                        } else {
                            x += radioGroup.getChildAt(i).getWidth();
                        }
                    }
                    param.leftMargin = x;
                    // The width shrinks by the p60 dimension and eases from the current tab's
                    // width toward the next tab's, e.g. 300 and 250 at offset 0.5 give 275 − p60;
                    // on the last tab there is no next tab, so the current width is used.
                    if(nextTabView != null){
                        param.width = tabView.getWidth() - getResources().getDimensionPixelSize(R.dimen.p60) + (int) ((nextTabView.getWidth() - tabView.getWidth()) * offset);
                    }else{
                        param.width = tabView.getWidth() - getResources().getDimensionPixelSize(R.dimen.p60);
                    }

                    view.setLayoutParams(param);
                }
                @Override
                public void onPageSelected(int position) {
                    ((RadioButton)radioGroup.getChildAt(position)).setChecked(true);
                    mScrollLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) list.get(position));
                }
            });

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    // Maps each tab button id to its page index; any other id is ignored.
                    switch (id){
                        case R.id.tab1:
                            viewPager.setCurrentItem(0);
                            break;
                        case R.id.tab2:
                            viewPager.setCurrentItem(1);
                            break;
                        case R.id.tab3:
                            viewPager.setCurrentItem(2);
                            break;
                        default:
                            break;
                    }
                }
            });
            viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), list));
            // onPageSelected does not fire for the initial page, so page 0 is set as the scroll
            // container here by hand.
            mScrollLayout.getHelper().setCurrentScrollableContainer((ScrollableHelper.ScrollableContainer) list.get(0));

            // Users with isManager == 1 have the enroll button hidden; when no one is logged in,
            // the button stays visible and the click handler asks for login.
            if (CommonData.user != null && CommonData.user.isManager == 1) {
                findViewById(R.id.confirm).setVisibility(View.GONE);
            }

            showView();

            getData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 99 is used only by the login prompts in onClick; after a successful login,
        // the result is passed on to the caller and the activity is reloaded so user-specific
        // fields such as isConcern match the new user.
        if (resultCode == RESULT_OK && requestCode == 99) {
            setResult(RESULT_OK);
            getData();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // 接收微博客户端返回的数据
        mWeiboShareAPI.handleWeiboResponse(intent, this);
        // 没有活动数据时结束
        if(activityBean == null){
            // Covers the case where this instance exists only to receive a Weibo result.
            finish();
        }
    }

    /**
     * Renders the header, follow button and institution row from activityBean; it is called once
     * at creation and again after every successful getData.
     */
    private void showView() {
        if (activityBean != null) {
            // With no head picture, the URL stays as the bare server prefix.
            String headImgUrl = CommonData.SERVER + "/api";
            if (activityBean.headPic != null && !activityBean.headPic.isEmpty()) {
                headImgUrl += activityBean.headPic.get(0);
            }
            SimpleImageLoader.display(context, (ImageView)findViewById(R.id.detail_img), headImgUrl);
            ((TextView)findViewById(R.id.name)).setText(activityBean.name);
            // The follower count is the size of concernPepole, or 0 when that list is null.
            int concernNum = 0;
            if (activityBean.concernPepole != null) {
                concernNum = activityBean.concernPepole.size();
            }
            ((TextView)findViewById(R.id.collect_num)).setText(concernNum + "");
            // isConcern == 1 means the user already follows, so the button offers to unfollow in
            // grey; any other value shows the blue follow style.
            if (activityBean.isConcern == 1) {
                ((TextView)findViewById(R.id.collect)).setText("取消关注");
                ((TextView)findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_collected_bg);
                ((TextView)findViewById(R.id.collect)).setTextColor(0xff999999);
            } else {
                ((TextView)findViewById(R.id.collect)).setText("关注");
                ((TextView)findViewById(R.id.collect)).setTextColor(ContextCompat.getColor(context, R.color.blue));
                ((TextView)findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_blue_hollow_bg);
            }

            String str = "";
            // The follow button and the institution name and logo appear only when the activity
            // has an institution; otherwise the label is set to an empty string.
            if (activityBean.institutionId != null) {
                if (!TextUtils.isEmpty(activityBean.institutionId.logo)) {
                    SimpleImageLoader.display(context, (ImageView) findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + activityBean.institutionId.logo);
                }
                findViewById(R.id.collect).setVisibility(View.VISIBLE);
                str = activityBean.institutionId.name;
            }

            ((TextView)findViewById(R.id.label)).setText(str);
        }
    }

    private void getData() {
        if (activityBean != null) {
            showProgress();
            // Fetches the full activity by id; a reply that parses to null leaves the current
            // activityBean and screen unchanged.
            HttpTool.doPost(context, CommonData.SERVER + "/api/activity/front/selectsingle/" + activityBean._id, null, new HttpListener(context) {
                @Override
                public void onComplete(JSONObject jsonObject) throws Exception {
                    setRefreshing(false);
                    ActivityBean temp = HttpTool.getReponseBean(jsonObject, ActivityBean.class);
                    if (temp == null) return;
                    activityBean = temp;
                    // Applies the same status filter as onCreate, because the server reply
                    // replaces the filtered bean.
                    if (activityBean.product != null) {
                        List<ActivityBean.ProductBean> products = new ArrayList<>();
                        for (int i = 0; i < activityBean.product.size(); i++) {
                            if (activityBean.product.get(i).status != 0) {
                                products.add(activityBean.product.get(i));
                            }
                        }
                        activityBean.product.removeAll(products);
                    }
                    // Comment picture paths are made absolute with the server and /api prefix
                    // before the info tab displays them.
                    if (activityBean != null && activityBean.commentPic != null) {
                        for (CommentPic pic : activityBean.commentPic) {
                            pic.picture = CommonData.SERVER + "/api" + pic.picture;
                        }
                    }
                    activityInfoFragment.setImageList(activityBean.commentPic);
                    showView();
                }

                @Override
                public void onFail(String errorId, String msg) throws Exception {
                    setRefreshing(false);
                    // On failure, the info tab gets a null image list before the default failure
                    // handling runs.
                    activityInfoFragment.setImageList(null);
                    super.onFail(errorId, msg);
                }
            });
        }
    }

    /**
     * The collect argument selects between the follow and unfollow endpoints; onClick passes true
     * when isConcern is not 1.
     */
    private void collect(boolean collect) {
        showProgress();
        String url = CommonData.SERVER + "/api/activity/front/attention/" + activityBean._id;
        if (!collect) {
            url = CommonData.SERVER + "/api/activity/front/cancel/attention/" + activityBean._id;
        }
        HttpTool.doPost(context, url, null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // Marks the result OK so the caller knows the follow state changed; the button is
                // updated locally at once, and getData then refreshes counts such as the follower
                // number.
                setResult(RESULT_OK);
                if (collect) {
                    activityBean.isConcern = 1;
                    ((TextView)findViewById(R.id.collect)).setText("取消关注");
                    ((TextView)findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_collected_bg);
                    ((TextView)findViewById(R.id.collect)).setTextColor(0xff999999);
                } else {
                    activityBean.isConcern = 0;
                    ((TextView)findViewById(R.id.collect)).setText("关注");
                    ((TextView)findViewById(R.id.collect)).setTextColor(ContextCompat.getColor(context, R.color.blue));
                    ((TextView)findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_blue_hollow_bg);
                }
                getData();
            }
        });
    }

    //获取用户信息
    private void getUserInfo() {
        showProgress();
        // Loads the logged-in user to check for child records before enrolling; without any, a
        // dialog leads to UserInfoActivity instead of the enroll dialog.
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/selectsingle", null, new HttpListener(context){
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                User user = HttpTool.getReponseBean(jsonObject, User.class);
                if (user.child == null || user.child.isEmpty()) {
                    CommonDialog dialog = new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，报名前请完善小孩资料！", null, "取消", "完善资料", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(context, UserInfoActivity.class));
                        }
                    });
                    dialog.show();
                } else {
                    // The enroll dialog returns the chosen product and quantity, which go to
                    // ApplyPayActivity together with the activity; manager_id becomes an empty
                    // string when the activity has no manager.
                    EnrollDialog enrollDialog = new EnrollDialog(context, activityBean, new EnrollDialog.CheckListener() {
                        @Override
                        public void onConfirm(ActivityBean.ProductBean product, int num) {
                            startActivity(new Intent(context, ApplyPayActivity.class)
                                    .putExtra("activity", activityBean)
                                    .putExtra("activityName", activityBean.name)
                                    .putExtra("costStatement", activityBean.costStatement)
                                    .putExtra("productBean", product)
                                    .putExtra("num", num)
                                    .putExtra("manager_id", activityBean.manager == null ? "" : activityBean.manager._id)
                            );
                        }
                    });
                    enrollDialog.show();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                finish();
                break;
            case R.id.collect:
                // Follow, chat, comment and enroll all require a logged-in user; otherwise the
                // same dialog offers LoginActivity under request code 99, which onActivityResult
                // handles.
                if (CommonData.user == null) {
                    CommonDialog commonDialog = new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                        }
                    });
                    commonDialog.show();
                } else {
                    collect(activityBean.isConcern == 1 ? false : true);
                }
                break;
            case R.id.chat:
                if (CommonData.user == null) {
                    CommonDialog commonDialog = new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                        }
                    });
                    commonDialog.show();
                } else if (activityBean.manager != null) {
                    if (CommonData.user._id.equals(activityBean.manager._id)) {
                       Toast.makeText(context, "您无法与自己进行聊天", Toast.LENGTH_SHORT).show();
                    } else {
                        ChatActivity.navToChat(context, activityBean.manager._id, TIMConversationType.C2C, "在线咨询");
                    }
                } else {
                    Toast.makeText(context, "该活动未提供在线咨询服务", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.comment:
                if (CommonData.user == null) {
                    CommonDialog commonDialog = new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                        }
                    });
                    commonDialog.show();
                } else {
                    // Started through commentFragment with request code 1, so the new comment's
                    // result reaches that fragment.
                    commentFragment.startActivityForResult(new Intent(context, CommentActivity.class).putExtra("id", activityBean._id).putExtra("type", 1), 1);
                }
                break;
            case R.id.confirm:
                if (CommonData.user == null) {
                    CommonDialog commonDialog = new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                        }
                    });
                    commonDialog.show();
                } else {
                    // Enrolling needs at least one product left after the status-0 filter; if
                    // there is one, getUserInfo continues the flow.
                    if (activityBean.product != null && !activityBean.product.isEmpty()) {
                        getUserInfo();
                    } else {
                        Toast.makeText(context, "该活动下无商品，无法报名", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case R.id.titlelayout_func_btn:
                // The share image uses the same URL rule as showView, and sharing only happens
                // when the activity has an institution, whose name becomes the share subtitle.
                String headImgUrl = CommonData.SERVER + "/api";
                if (activityBean.headPic != null && !activityBean.headPic.isEmpty()) {
                    headImgUrl += activityBean.headPic.get(0);
                }
                if (activityBean.institutionId != null) {
                    ShareDialog dialog = new ShareDialog(context,
                            activityBean.name,
                            activityBean.institutionId.name,
                            headImgUrl,
                            CommonData.SERVER + "/html/share/share_page.html?key=" + activityBean._id);
                    dialog.show();
                }
                break;
        }
    }

    // 处理微博分享的返回结果：0 成功，1 取消，2 失败
    @Override
    public void onResponse(BaseResponse baseResp) {
        // A null response and any error code other than 0, 1 or 2 produce no toast.
        if (baseResp != null) {
            switch (baseResp.errCode) {
                case 0:
                    UIUtils.showToast(context, "分享成功", Toast.LENGTH_SHORT);
                    break;
                case 1:
                    UIUtils.showToast(context, "分享取消", Toast.LENGTH_SHORT);
                    break;
                case 2:
                    UIUtils.showToast(context, "分享失败", Toast.LENGTH_SHORT);
                    break;
            }
        }
    }

}
