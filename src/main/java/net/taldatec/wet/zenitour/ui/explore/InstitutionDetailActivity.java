/*
 * Shows one institution's detail page: a parallax header with logo, name, score and follower count
 * over a ViewPager of three fragments (info, activities, comments) whose tabs are kept in sync
 * with a sliding indicator. The Institution passed in the launching intent is drawn at once by
 * showView, then getData reloads it from the server and redraws; follow, chat and comment actions
 * require a logged-in user and otherwise offer a login screen whose result (request code 99)
 * triggers a reload. Follow changes call setResult(RESULT_OK) so the caller can refresh. Weibo
 * share results arrive through onNewIntent and are reported in onResponse.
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

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.CommentPic;
import net.taldatec.wet.zenitour.bean.Institution;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.LoginActivity;
import net.taldatec.wet.zenitour.ui.me.ViewPagerAdapter;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.ScoreUtil;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.ShareDialog;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableHelper;
import net.taldatec.wet.zenitour.view.scrollablelayoutlib.ScrollableLayout;

import org.json.JSONObject;

/**
 * Acts as its own click listener for every button on the page and as the Weibo response handler
 * for share results.
 */
@SuppressWarnings("deprecation")
public class InstitutionDetailActivity extends BaseActivity implements View.OnClickListener , IWeiboHandler.Response{

    /**
     * Replaced wholesale by each successful getData, so fields read elsewhere (isConcern, manager,
     * _id) always reflect the latest server copy.
     */
    private Institution institution;

    /**
     * Kept so getData can hand it the comment picture list after each reload.
     */
    private InstitutionInfoFragment institutionInfoFragment;

    /**
     * Kept so the comment screen is started from this fragment and its result is delivered to the
     * fragment rather than the activity.
     */
    private CommentFragment commentFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.institutiondetail);
        // mWeiboShareAPI is declared lower in the class with a null initializer, but field
        // initializers run at construction, before onCreate, so this assignment is not
        // overwritten.
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(context, "YOUR_WEIBO_APP_KEY");
        if (savedInstanceState != null) {
            // A Weibo response is only read from the launching intent when the activity is being
            // recreated; fresh responses come through onNewIntent.
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this); }

        // The caller must supply a Serializable Institution under this key; everything below
        // dereferences it without a null check.
        institution = (Institution) getIntent().getSerializableExtra("institution");
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(institution.name);
        findViewById(R.id.titlelayout_title_tv).setVisibility(View.GONE);

        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.titlelayout_layout).setBackgroundColor(Color.TRANSPARENT);

        // The title bar starts fully transparent and fades in through the scroll listener below.
        findViewById(R.id.titlelayout).setAlpha(0);
        findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        findViewById(R.id.collect).setOnClickListener(this);
        findViewById(R.id.chat).setOnClickListener(this);
        findViewById(R.id.comment).setOnClickListener(this);
        ((TextView) findViewById(R.id.titlelayout_func_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_share, 0, 0, 0);

        // Order matters: index 0, 1, 2 must match tabs tab1, tab2, tab3 and the indicator
        // position, and each entry is later cast to ScrollableContainer.
        final ArrayList<Fragment> list = new ArrayList<>();

        institutionInfoFragment = new InstitutionInfoFragment();
        // One Bundle instance is shared by all three fragments, each receiving the institution,
        // its id and type 2.
        Bundle bundle = new Bundle();
        bundle.putSerializable("institution", institution);
        bundle.putInt("type", 2);
        bundle.putString("id",institution._id);
        institutionInfoFragment.setArguments(bundle);
        list.add(institutionInfoFragment);

        ActivityFragment activityFragment = new ActivityFragment();
        activityFragment.setArguments(bundle);
        list.add(activityFragment);

        commentFragment = new CommentFragment();
        commentFragment.setArguments(bundle);
        list.add(commentFragment);

        final View header = findViewById(R.id.header_view);
        final ScrollableLayout mScrollLayout = (ScrollableLayout) findViewById(R.id.scrollableLayout);

        final View titlelayout = findViewById(R.id.titlelayout);
        // The title height is only known after layout, so it is read on the first global layout
        // and the listener is then removed to avoid repeating on every layout pass.
        titlelayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onGlobalLayout() {
                        int h = titlelayout.getHeight();
                        mScrollLayout.setTitleHeight(h);
                        // removeOnGlobalLayoutListener exists from Jelly Bean on; older releases
                        // need the deprecated spelling.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            titlelayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            titlelayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
        mScrollLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            @Override
            public void onScroll(int currentY, int maxY) {
                // Float.valueOf forces floating division so the alpha rises smoothly, e.g.
                // currentY 150 of maxY 300 gives 0.5; the title text only appears once fully
                // scrolled.
                findViewById(R.id.titlelayout).setAlpha(Float.valueOf(currentY) / maxY);
                findViewById(R.id.titlelayout_title_tv).setVisibility(currentY == maxY ? View.VISIBLE : View.GONE);
                // Parallax: the header moves at half the scroll speed, so scrolling 200 px shifts
                // it 100 px.
                ViewHelper.setTranslationY(header, (float) (currentY * 0.5));
            }
        });

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 3 keeps all three fragments alive, so switching tabs never destroys a page's
        // state.
        viewPager.setOffscreenPageLimit(3);
        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        final View indicateView = findViewById(R.id.indicate_view);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

                // The indicator's left margin is the summed width of all tabs before the current
                // page plus the swiped fraction of the current tab; with three 300 px tabs,
                // position 1 and offset 0.5 give 300 + 150 = 450.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicateView.getLayoutParams();
                View leftView = radioGroup.getChildAt(position);
                View rightView = radioGroup.getChildAt(position + 1);
                int left = 0;
                for (int i = 0; i <= position; i++) {
                    if (i == position) {
                        left += (int) (radioGroup.getChildAt(i).getWidth() * offset);
                    } else {
                        left += radioGroup.getChildAt(i).getWidth();
                    }
                }
                params.leftMargin = left;
                // Width is the current tab's width minus the p60 dimension, interpolated toward
                // the next tab's width by offset; on the last page there is no right tab so no
                // interpolation happens.
                if (rightView != null) {
                    params.width = leftView.getWidth() - getResources().getDimensionPixelSize(R.dimen.p60) + (int) ((rightView.getWidth() - leftView.getWidth()) * offset);
                } else {
                    params.width = leftView.getWidth() - getResources().getDimensionPixelSize(R.dimen.p60);
                }
                indicateView.setLayoutParams(params);
            }

            @Override
            public void onPageSelected(int position) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
                // The scrollable layout must track the visible fragment's scrolling view to know
                // when to hand scrolling over from the header to the list.
                mScrollLayout.getHelper()
                        .setCurrentScrollableContainer(
                                (ScrollableHelper.ScrollableContainer) list.get(position));
            }

        });

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Tab ids map to pager indexes 0 to 2; any other checked id is ignored.
                switch (checkedId) {


                    case R.id.tab1: {
                        viewPager.setCurrentItem(0);
                    }
                    break;
                    case R.id.tab2: {
                        viewPager.setCurrentItem(1);
                    }
                    break;
                    case R.id.tab3: {
                        viewPager.setCurrentItem(2);
                    }
                    break;
                }
            }
        });

        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(),list));
        // Page 0 is shown first and onPageSelected is not fired for it, so its container is set by
        // hand.
        mScrollLayout.getHelper().setCurrentScrollableContainer(
                (ScrollableHelper.ScrollableContainer) list.get(0));

        // The intent's copy is drawn immediately, then replaced when getData returns.
        showView();
        getData();

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 is the request code of every login prompt in onClick; after a login the follow state
        // may differ, so the page reloads and the caller is told something changed.
        if (resultCode == RESULT_OK && requestCode == 99) {
            setResult(RESULT_OK);
            getData();
        }
    }

    private void showView() {
        // Image paths from the server are relative; with no publicity images the URL is just the
        // server's /api base.
        String url = CommonData.SERVER + "/api";
        if(institution.publicityImage != null && !institution.publicityImage.isEmpty()){
            url += institution.publicityImage.get(0) ;
        }
        SimpleImageLoader.display(context, (ImageView) findViewById(R.id.detail_img), url);
        ((TextView) findViewById(R.id.name)).setText(institution.name);


        // The follower count is the size of the concernPepole list, shown as 0 when it is null.
        int num = 0;
        if(institution.concernPepole != null){
            num = institution.concernPepole.size();
        }
        ((TextView) findViewById(R.id.collect_num)).setText(""+ num);

        // 收藏按钮
        findViewById(R.id.collect).setVisibility(View.GONE);

        // isConcern 1 shows the followed look (grey text, collected background); any other value
        // shows the unfollowed look with blue text.
        if (institution.isConcern == 1) {
            ((TextView) findViewById(R.id.collect)).setText("取消关注");
            ((TextView) findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_collected_bg);
            ((TextView) findViewById(R.id.collect)).setTextColor(0xff999999);
        } else {
            ((TextView) findViewById(R.id.collect)).setText("关注");
            ((TextView) findViewById(R.id.collect)).setTextColor(ContextCompat.getColor(context, R.color.blue));
            ((TextView) findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_blue_hollow_bg);
        }

        SimpleImageLoader.display(context, (ImageView) findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + institution.logo);
        findViewById(R.id.collect).setVisibility(View.VISIBLE);
        ScoreUtil.setScore(findViewById(R.id.score_ll), ""+institution.score);
        ((TextView) findViewById(R.id.score)).setText(institution.score + "分");
    }

    /**
     * Public entry point for reloading, also used after a follow change.
     */
    public void refresh(){
        getData();

    }

    private void getData() {
        showProgress();
        // Fetches the single institution by id; the response replaces the current object and the
        // whole header is redrawn.
        HttpTool.doPost(context, CommonData.SERVER + "/api/institution/front/selectsingle/" + institution._id, null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                setRefreshing(false);
                Institution data = HttpTool.getReponseBean(jsonObject, Institution.class);
                // An empty or unparsable response leaves the previous institution and view
                // untouched.
                if (data == null) return;
                institution = data;

                // Comment picture paths are prefixed with the server base so the fragment gets
                // loadable URLs; this runs on each freshly fetched object, so a path is prefixed
                // once.
                if(institution != null && institution.commentPic != null){
                    for(CommentPic pic : institution.commentPic){
                        pic.picture = CommonData.SERVER + "/api" + pic.picture;
                    }
                }

                institutionInfoFragment.setImageList(institution.commentPic);

                showView();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                setRefreshing(false);
                // On failure the info fragment still gets a call, with null, before the shared
                // failure handling runs.
                institutionInfoFragment.setImageList(null);
                super.onFail(code, message);
            }
        });

    }

    /**
     * collect true follows, false unfollows; each uses its own endpoint for the same institution
     * id.
     */
    private void collect(final boolean collect) {
        showProgress();
        String url = CommonData.SERVER + "/api/institution/front/attention/" + institution._id;
        if (!collect) {
            url = CommonData.SERVER + "/api/institution/front/cancel/attention/" + institution._id;
        }
        HttpTool.doPost(context, url, null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                // The caller is told a change happened even if it later reloads nothing new.
                setResult(RESULT_OK);
                if (collect) {
                    institution.isConcern = 1;
                    ((TextView) findViewById(R.id.collect)).setText("取消关注");
                    ((TextView) findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_collected_bg);
                    ((TextView) findViewById(R.id.collect)).setTextColor(0xff999999);
                } else {
                    institution.isConcern = 0;
                    ((TextView) findViewById(R.id.collect)).setText("关注");
                    ((TextView) findViewById(R.id.collect)).setTextColor(ContextCompat.getColor(context, R.color.blue));
                    ((TextView) findViewById(R.id.collect)).setBackgroundResource(R.drawable.btn_blue_hollow_bg);
                }
                // The button is updated locally first, then a reload fetches the new follower
                // count.
                refresh();
            }

        });

    }

    @Override
    public void onClick(View v) {
        // The chat, collect and comment cases show the same login dialog when no user is logged
        // in; its confirm button opens LoginActivity for a result on request code 99.
        switch (v.getId()) {
            case R.id.chat: {
                if(CommonData.user == null){
                    new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                        }
                    }).show();
                }else{

                    // Chat needs a manager account: without one a toast says no consultation is
                    // offered, and a user who is the manager is told they cannot chat with
                    // themselves.
                    if(institution.manager != null){

                        if(CommonData.user._id.equals(institution.manager._id)){
                            Toast.makeText(context, "您无法与自己进行聊天", Toast.LENGTH_SHORT).show();
                        }else{
                            // Opens a one-to-one conversation with the manager's id.
                            ChatActivity.navToChat(context, institution.manager._id, TIMConversationType.C2C,"在线咨询");
                        }
                    }else{
                        Toast.makeText(context, "该机构未提供在线咨询服务", Toast.LENGTH_SHORT).show();
                    }

                }

            }
            break;
            case R.id.collect: {
                if(CommonData.user == null){
                    new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                        }
                    }).show();
                }else{
                    // Sends the opposite of the current state: followed (1) unfollows, anything
                    // else follows.
                    collect((institution.isConcern == 1 ? false : true));
                }

            }
            break;
            case R.id.comment: {
                if(CommonData.user == null){
                    new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(context, LoginActivity.class).putExtra("getResult", true), 99);
                        }
                    }).show();
                }else{
                    // Started through the comment fragment so request code 1 returns to that
                    // fragment, which can reload its list.
                    commentFragment.startActivityForResult(new Intent(context, CommentActivity.class)
                                    .putExtra("id",institution._id)
                                    .putExtra("type",2),
                            1);
                }

            }
            break;
            case R.id.titlelayout_left_btn: {
                finish();
            }
            break;
            case R.id.titlelayout_func_btn: {
                // Shares name, note and logo with a link to the server's share page keyed by the
                // institution id.
                String url = CommonData.SERVER + "/api" + institution.logo;
                new ShareDialog(context, institution.name, institution.note, url,CommonData.SERVER + "/html/share/share_org.html?key="+institution._id).show();
            }
            break;
        }
    }

    // IWeiboAPI 的实例
    private IWeiboShareAPI mWeiboShareAPI = null;

    /**
     * The Weibo client returns share results as a new intent to this existing activity, which are
     * passed to onResponse.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Error codes 0, 1 and 2 each show their own toast; other codes and a null response show
        // nothing.
        if (baseResponse != null) {
            switch (baseResponse.errCode) {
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
