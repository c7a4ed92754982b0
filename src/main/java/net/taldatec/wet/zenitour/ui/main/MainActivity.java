/*
 * The app's main screen. It keeps four tab fragments (explore, space, me, conversations) in one
 * container and switches between them by showing and hiding. Its bottom radio bar has six buttons,
 * and every tab except explore asks for a logged-in user first. It also drives three badges:
 * pending friend and group requests, new space content refreshed from the user profile on resume,
 * and unread messages set from outside. As an IM message listener, it caches sender nicknames and
 * avatars carried in custom message elements, and the back key needs a second press to exit.
 */
package net.taldatec.wet.zenitour.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.ui.ConversationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.base.BaseApplication;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.explore.ExploreFragment;
import net.taldatec.wet.zenitour.ui.im.db.InviteMessgeDao;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.im.util.ConvertUtil;
import net.taldatec.wet.zenitour.ui.me.LoginActivity;
import net.taldatec.wet.zenitour.ui.me.MeFragment;
import net.taldatec.wet.zenitour.ui.me.UserInfoActivity;
import net.taldatec.wet.zenitour.ui.space.SpaceFragment;
import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.util.Exit;
import net.taldatec.wet.zenitour.util.SharedPreferencesHelper;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, TIMMessageListener {

    // Fragment对象
    private List<BaseFragment> fragmentList;
    // 当前fragment的index
    private int currentTabIndex;
    public static final int ActivityIndex = 0;
    /**
     * Unread-message badge; only setMsgUnread changes its visibility.
     */
    private View newmessage_num;
    /**
     * Badge for pending friend or group requests, shown when the summed counts are above zero.
     */
    private View newfriend_num;
    /**
     * Latest pending friend-request count from the friendship presenter; setNewfriendNum adds it
     * to unreadCountG.
     */
    private long unreadCountF;
    /**
     * Kept as a field as well as in fragmentList, where it is the fourth tab at index 3.
     */
    private ConversationFragment conversationFragment;
    private InviteMessgeDao inviteMessgeDao;
    /**
     * Latest pending group-request count from the group presenter, the other half of the friend
     * badge sum.
     */
    private long unreadCountG;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.main);

        // When launched with the toUserInfo extra, the user-info screen opens on top while this
        // activity still finishes setting up underneath.
        if (getIntent().getBooleanExtra("toUserInfo", false)) {
            startActivity(new Intent(context, UserInfoActivity.class));
        }

        CommonData.getFamilyTagList();
        this.findViewById(R.id.tab1).setOnClickListener(this);
        this.findViewById(R.id.tab2).setOnClickListener(this);
        this.findViewById(R.id.tab3).setOnClickListener(this);
        this.findViewById(R.id.tab4).setOnClickListener(this);
        this.findViewById(R.id.tab5).setOnClickListener(this);
        this.findViewById(R.id.tab6).setOnClickListener(this);
        newmessage_num = findViewById(R.id.newmessage_num);
        newfriend_num = findViewById(R.id.newfriend_num);

        // Must exist before any back key press, because pressAgainExit calls into it.
        mExit = new Exit();
        // Fragments must be built before the index check below, which reads fragmentList.size().
        prepareTabFragments();
        // An index outside the fragment range falls back to explore. For example, an extra of 7
        // with four fragments gives 0. The clamped index is then clicked on the radio bar's child
        // at the same position, which runs onClick and loads the fragment.
        currentTabIndex = getIntent().getIntExtra("index", 0);
        if (currentTabIndex >= fragmentList.size() || currentTabIndex < 0) {
            currentTabIndex = 0;
        }
        ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(currentTabIndex).performClick();
        // Registered for the activity's lifetime and removed again in onDestroy, so onNewMessages
        // runs for every incoming IM message while this screen exists.
        TIMManager.getInstance().addMessageListener(this);
    }

    /**
     * When logged out, both counts reset to zero and the badge hides at once. Otherwise two
     * asynchronous queries run, one for friend requests and one for group requests. Each callback
     * stores only its own count and then recomputes the sum, so the badge is right whichever reply
     * arrives first or if only one arrives.
     */
    private void getNewfriendNum() {
        if (CommonData.user == null) {
            unreadCountF = 0;
            unreadCountG = 0;
            setNewfriendNum();
            return;
        }
        // Only the last-message callback is used; the full-list callback is left empty.
        final FriendshipManagerPresenter friendshipPresenter = new FriendshipManagerPresenter(new FriendshipMessageView() {
            @Override
            public void onGetFriendshipMessage(List<TIMFriendFutureItem> message) {

            }

            @Override
            public void onGetFriendshipLastMessage(TIMFriendFutureItem message, long unreadCount) {
                unreadCountF = unreadCount;
                setNewfriendNum();
            }
        });
        friendshipPresenter.getFriendshipLastMessage();
        final GroupManagerPresenter groupPresenter = new GroupManagerPresenter(new GroupManageMessageView() {
            @Override
            public void onGetGroupManageMessage(List<TIMGroupPendencyItem> message) {

            }

            @Override
            public void onGetGroupManageLastMessage(TIMGroupPendencyItem message, long unreadCount) {
                unreadCountG = unreadCount;
                setNewfriendNum();
            }
        });
        groupPresenter.getGroupManageLastMessage();
    }

    /**
     * Visibility depends only on the sum. For example, unreadCountF 0 and unreadCountG 2 give 2,
     * so the badge shows; both 0 give 0, so it hides.
     */
    private void setNewfriendNum() {
        long unreadCount = 0;
        unreadCount += unreadCountF;
        unreadCount += unreadCountG;
        if (unreadCount > 0) {
            newfriend_num.setVisibility(View.VISIBLE);

        } else {
            newfriend_num.setVisibility(View.GONE);
        }


    }

    /**
     * 注册群聊信息变化receiver
     */
    void registerGroupChangeReceiver() {
        // Listens for both actions on the in-process LocalBroadcastManager. Unlike
        // setNewfriendNum, the badge here follows the single unreadCount carried by the broadcast
        // instead of the summed presenter counts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_group_changed");
        intentFilter.addAction("action_contact_changed");
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("action_group_changed") || action.equals("action_contact_changed")) {

                    // A broadcast without the extra reads as 0 and hides the badge.
                    long unreadCount = intent.getLongExtra("unreadCount", 0);
                    if (unreadCount == 0) {
                        newfriend_num.setVisibility(View.GONE);
                    } else {
                        newfriend_num.setVisibility(View.VISIBLE);
                    }
                }
            }

        };
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TIMManager.getInstance().removeMessageListener(this);
    }

    /**
     * When true, onResume skips the profile refresh; the friend and group request counts are still
     * refreshed.
     */
    public boolean flag;

    @Override
    protected void onResume() {
        super.onResume();

        // The profile is fetched only for a logged-in user. Pending request counts are reloaded on
        // every resume, so badges catch up after returning from other screens.
        if (!flag && CommonData.user != null) {
            getUserInfo();
        }
        getNewfriendNum();
    }

    /**
     * Any positive count shows the new-space badge; zero or negative hides it. In onClick this
     * badge decides whether the space tab refreshes.
     */
    public void setNewPhotoAlbum(int newPhotoAlbum) {
        if (newPhotoAlbum > 0) {
            findViewById(R.id.newspace_num).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.newspace_num).setVisibility(View.GONE);
        }
    }

    /**
     * Posts with no parameters and replaces CommonData.user with the returned profile.
     */
    private void getUserInfo() {
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/selectsingle", null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                setRefreshing(false);
                User user = HttpTool.getReponseBean(jsonObject, User.class);
                // If the user logged out while the request was in flight, the response is dropped
                // so it cannot log them back in.
                if (CommonData.user == null) {
                    return; // 已退出登录
                }
                // The response carries no session token, so the current one is copied over before
                // the swap; without it later requests would lose the session.
                user.token = CommonData.user.token;
                CommonData.user = user;
                setNewPhotoAlbum(user.newPhotoAlbum);
            }

            @Override
            public void onFail(String errorCode, String errorString) throws Exception {
                super.onFail(errorCode, errorString);
                setRefreshing(false);
            }
        });
    }

    /**
     * Fills resultList with options for keytype, cache first and network second. A cached body
     * under the keytype key in SharedPreferences is parsed right away. The list becomes a leading
     * "不限" entry with a null value, followed by each option's opvalue and opname. The POST reply
     * then overwrites both the cache and the list the same way. The list is cleared before each
     * fill, so the second fill replaces the first rather than appending to it.
     */
    private void getkey(final String keytype, final List<SimpleBean> resultList) {
        Map<String, Object> map = new HashMap<>();
        map.put("method", "yc_option_list");
        map.put("keytype", keytype);
        final SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
        String msg = spf.getValue(keytype);
        if (!TextUtils.isEmpty(msg)) {
            try {
                JSONObject body = new JSONObject(msg);
                // new JSONObject either returns an object or throws, so malformed cache text ends
                // in the catch, and the network request below still runs.
                if (body != null) {
                    JSONArray lists = body.optJSONArray("list");
                    if (lists != null) {
                        List<SimpleBean> data = new ArrayList<>();
                        for (int i = 0; i < lists.length(); i++) {
                            JSONObject option = lists.optJSONObject(i);
                            data.add(new SimpleBean(option.optString("opvalue"), option.optString("opname")));
                        }
                        if (resultList != null) {
                            resultList.clear();
                            resultList.add(new SimpleBean(null, "不限"));
                            resultList.addAll(data);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        HttpTool.doPost(context, CommonData.SERVER + "/api", map, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                JSONObject body = jsonObject.optJSONObject("body");
                if (body != null) {
                    // The whole body is cached, not just the list, so the parsing at the top of
                    // this method reads the same shape next time.
                    spf.putValue(keytype, body.toString());
                    JSONArray lists = body.optJSONArray("list");
                    if (lists != null) {
                        List<SimpleBean> data = new ArrayList<>();
                        for (int i = 0; i < lists.length(); i++) {
                            JSONObject option = lists.optJSONObject(i);
                            data.add(new SimpleBean(option.optString("opvalue"), option.optString("opname")));
                        }
                        if (resultList != null) {
                            resultList.clear();
                            resultList.add(new SimpleBean(null, "不限"));
                            resultList.addAll(data);
                        }
                    }
                }
            }

        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The index is clamped like in onCreate.
        int index = intent.getIntExtra("index", 0);
        String type = intent.getStringExtra("type");
        if (index >= fragmentList.size() || index < 0) {
            index = 0;
        }
        // Only the explore tab takes a sub-index: type "1" selects 1, and any other or missing
        // type selects 0. This is set before the click below loads the fragment.
        if (index == 0) {
            ExploreFragment fragment = (ExploreFragment) fragmentList.get(0);
            if ("1".equals(type)) {
                fragment.setIndex(1);
            } else {
                fragment.setIndex(0);
            }
        }
        ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(index).performClick();
    }



    public void refreshOrder() {
        handler.post(new Runnable() {
            public void run() {

            }
        });
    }

    public void refreshOrder(final String avatar) {
        handler.post(new Runnable() {
            public void run() {

            }
        });
    }

    /**
     * Insertion order fixes the indices used by onClick, onNewIntent and loadFragment: 0 explore,
     * 1 space, 2 me, 3 conversations.
     */
    private void prepareTabFragments() {
        fragmentList = new ArrayList<>();
        fragmentList.add(new ExploreFragment());
        fragmentList.add(new SpaceFragment());
        fragmentList.add(new MeFragment());
        conversationFragment = new ConversationFragment();
        fragmentList.add(conversationFragment);
    }


    /**
     * A null device id becomes an empty string, so callers always get a non-null value.
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        if (imei == null)
            imei = "";
        return imei;
    }

    /**
     * Uses one transaction per switch. The chosen fragment is added to main_fl the first time it
     * is shown, and every other added fragment is hidden. Fragments are never removed, so each tab
     * keeps its view state between switches; ones never visited stay unadded.
     */
    private synchronized void loadFragment(int i) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int idx = 0; idx < fragmentList.size(); idx++) {
            Fragment fragment = fragmentList.get(idx);
            if (idx == i) {
                if (!fragment.isAdded()) {
                    ft.add(R.id.main_fl, fragment);
                }
                ft.show(fragment);
            } else {
                if (fragment.isAdded()) {
                    ft.hide(fragment);
                }
            }
        }
        ft.commit();
    }

    private Exit mExit;

    /**
     * The back key never reaches super, so the default handling that finishes the activity does
     * not run; pressAgainExit alone decides whether the app closes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            pressAgainExit();

            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 再按一次退出
     */
    private void pressAgainExit() {
        // On a press when isExit is false, a toast appears and mExit is armed through
        // doExitInOneSecond. If isExit is true on a later press, every activity tracked by
        // ActivityManager is closed. When that list is null or empty, the process is killed
        // instead.
        if (mExit.isExit()) {

            if (ActivityManager.getInstance().getActivityList() != null && ActivityManager.getInstance().getActivityList().size() != 0) {
                ActivityManager.getInstance().exit();
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        } else {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mExit.doExitInOneSecond();
        }
    }

    /**
     * Passing true hides the message badge and passing false shows it.
     */
    public void setMsgUnread(boolean noRed) {

        newmessage_num.setVisibility(noRed ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        // Each protected tab follows the same pattern when logged out: re-check the button at
        // currentTabIndex so the bar keeps showing the tab still on screen, then offer a dialog
        // whose second button opens login with request code 99. currentTabIndex doubles as the
        // radio-bar child position, so the bar's child at position n must be the button that loads
        // fragment n.
        switch (v.getId()) {
            case R.id.tab1://explore

                // Explore is the one tab open without login.
                currentTabIndex = 0;
                loadFragment(0);
                break;
            case R.id.tab2://space
                if (CommonData.user == null) {
                    ((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(currentTabIndex)).setChecked(true);
                    new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(context, LoginActivity.class), 99);
                        }
                    }).show();
                } else {
                    currentTabIndex = 1;
                    SpaceFragment spaceFragment = (SpaceFragment) fragmentList.get(1);
                    // The space fragment refreshes only if it was already added and the new-space
                    // badge is up. On the first visit it loads fresh anyway, so a refresh would
                    // repeat that work.
                    if (spaceFragment.isAdded() && findViewById(R.id.newspace_num).getVisibility() == View.VISIBLE) {
                        spaceFragment.refresh();
                    }
                    loadFragment(1);
                }
                break;

            // These two buttons share one path: they open a dialog without changing
            // currentTabIndex or the shown fragment.
            case R.id.tab6:
            case R.id.tab3:
                if (CommonData.user == null) {
                    ((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(currentTabIndex)).setChecked(true);
                    new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(context, LoginActivity.class), 99);
                        }
                    }).show();
                } else {
                    new ActionDialog(context).show();
                }


                break;
            case R.id.tab4://我的
                if (CommonData.user == null) {
                    ((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(currentTabIndex)).setChecked(true);
                    new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(context, LoginActivity.class), 99);
                        }
                    }).show();
                } else {
                    currentTabIndex = 2;
                    loadFragment(2);
                }
                break;
            case R.id.tab5://消息
                if (CommonData.user == null) {
                    ((RadioButton) ((RadioGroup) findViewById(R.id.main_bars)).getChildAt(currentTabIndex)).setChecked(true);
                    new CommonDialog(context, R.drawable.icon_ws_dialog, "亲，登录后才能使用该功能！", null, "我知道了", "去登录", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            startActivityForResult(new Intent(context, LoginActivity.class), 99);
                        }
                    }).show();
                } else {
                    currentTabIndex = 3;
                    loadFragment(3);
                }
                break;

            default:
                break;
        }
    }

    /**
     * 收到新消息
     *
     * @param timMessages 新消息列表
     */
    @Override
    public boolean onNewMessages(List<TIMMessage> timMessages) {
        List<EaseUser> users = new ArrayList<>();
        for (TIMMessage timMessage : timMessages) {
            EaseUser user = new EaseUser(timMessage.getSender());
            users.add(user);
            for (int i = 0 ; i < timMessage.getElementCount(); i ++){
                TIMElem elem = timMessage.getElement(i);
                if (elem instanceof TIMCustomElem) {
                    // The payload bytes are decoded with the platform default charset before
                    // parsing.
                    String msg = new String(((TIMCustomElem) elem).getData());
                    try {
                        String name = timMessage.getSender();
                        JSONObject object = new JSONObject(msg);
                        String nickname = object.optString("nickname");
                        String headimg = object.optString("headimg");
                        if (!TextUtils.isEmpty(nickname) || !TextUtils.isEmpty(headimg)) {
                            UserDao userDao = new UserDao();
                            EaseUser u = new EaseUser(name);
                            if (!TextUtils.isEmpty(headimg) && !headimg.startsWith("http")) {
                                headimg = CommonData.SERVER + "/api" + headimg;
                            }
                            u.setAvatar(headimg);
                            u.setNickname(nickname);
                            userDao.saveContact(u);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Both callbacks are empty, so the outcome of the conversion is ignored here.
        ConvertUtil.convert(BaseApplication.context, users, new HttpListener() {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {

            }

            @Override
            public void onFail(String errorCode, String errorString) throws Exception {

            }
        });
        // Returns false, so the messages are not marked consumed and other listeners still receive
        // them.
        return false;
    }
}
