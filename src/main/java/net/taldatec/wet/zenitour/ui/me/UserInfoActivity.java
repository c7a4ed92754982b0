/*
 * Shows and edits the signed-in user's profile (nickname, gender, QR code) and lists their
 * children with edit and delete actions. The shared CommonData.user is the data source for the
 * whole screen. getUserInfo and updateUserInfo replace it with the server response and carry the
 * old token over. The list adapter reads its child list directly, so each replacement or removal
 * is followed by notifyDataSetChanged. Launched with the fromRegist extra, the screen becomes a
 * post-registration step with a skip button, and leaving it opens MainActivity. Adding or editing
 * a child runs ChildAddActivity with request code 1, and an OK result triggers a reload.
 */
package net.taldatec.wet.zenitour.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.Child;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.util.IMUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.EditDialog;
import net.taldatec.wet.zenitour.view.dialog.QRCodeDialog;
import net.taldatec.wet.zenitour.view.dialog.SingleChoiceDialog;

import org.json.JSONObject;

/**
 * The activity is its own click listener for the title bar and profile rows, and onClick
 * dispatches by view id.
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    private ListView listView;
    /**
     * True when started with the fromRegist extra. In that mode the title changes, the QR code and
     * child controls are hidden, a skip button appears, and the back button goes on to
     * MainActivity.
     */
    private boolean fromRegist;
    private ListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo);

        setRefreshView(R.id.scrollview);

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("我的资料");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.userinfo_nickname).setOnClickListener(this);
        findViewById(R.id.add_child).setOnClickListener(this);

        if (CommonData.user != null && CommonData.user.isManager == 1) {
            findViewById(R.id.add_child).setVisibility(View.GONE);
            findViewById(R.id.tips).setVisibility(View.GONE);
        }

        findViewById(R.id.userinfo_sex).setOnClickListener(this);
        findViewById(R.id.userinfo_qrcode).setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listview);
        // Rows are not focusable and press highlighting is transparent; the actions sit on the
        // edit and delete buttons inside each row.
        listView.setFocusable(false);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        fromRegist = getIntent().getBooleanExtra("fromRegist", false);

        // Outside registration the cached CommonData.user fills nickname and gender at once, so it
        // must already be set here; a server fetch then refreshes the child list.
        if (fromRegist == false) {
            ((TextView) findViewById(R.id.userinfo_nickname_tv)).setText(CommonData.user.nickName);
            String sex = "";
            List<SimpleBean> list = CommonData.getSexList();
            for (SimpleBean simpleBean : list) {
                // gender is turned into text with + "" to match the string ids of the sex list,
                // e.g. gender 1 becomes "1". If no id matches, the field stays blank.
                if (simpleBean.id.equals(CommonData.user.gender + "")) {
                    sex = simpleBean.name;
                    break;
                }
            }
            ((TextView) findViewById(R.id.userinfo_sex_tv)).setText(sex);
            showProgress();
            getUserInfo();
        } else {
            ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("完善资料");
            ((TextView) findViewById(R.id.titlelayout_func_btn)).setText("跳过");
            findViewById(R.id.userinfo_qrcode_line).setVisibility(View.GONE);
            findViewById(R.id.userinfo_qrcode).setVisibility(View.GONE);
            findViewById(R.id.add_child).setVisibility(View.GONE);
            findViewById(R.id.tips).setVisibility(View.GONE);

            findViewById(R.id.titlelayout_func_btn).setVisibility(View.VISIBLE);
            findViewById(R.id.titlelayout_func_btn).setOnClickListener(this);
        }
    }

    @Override
    protected void onRefresh() {
        getUserInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK, which comes back from ChildAddActivity, reloads the
        // user, and the progress indicator shows while it does.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            showProgress();
            getUserInfo();
        }
    }

    /**
     * Posts with no parameters to fetch the current user and makes the response bean the new
     * shared CommonData.user. The refreshing state is cleared on both success and failure.
     */
    private void getUserInfo() {

        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/selectsingle", null, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                setRefreshing(false);
                User user = HttpTool.getReponseBean(jsonObject, User.class);
                // The previous token is copied onto the new bean before it replaces the shared
                // user. Later requests then keep the current token whatever the response holds.
                user.token = CommonData.user.token;
                CommonData.user = user;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(String code, String message) throws Exception {
                super.onFail(code, message);
                setRefreshing(false);
            }
        });
    }

    /**
     * Posts a drop request with the child's _id in the path. The Child is removed from the shared
     * list only on success, so a failed request leaves the list as it was.
     */
    private void delete(Child child) {
        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/child/front/drop/" + child._id, null, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                CommonData.user.child.remove(child);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends a single field as a key/value pair to the perfect endpoint. On success the returned
     * user replaces CommonData.user with the token kept, the IM profile is updated, and RESULT_OK
     * is set for the caller. The user is also saved as a local contact keyed by _id. Callers set
     * the visible text before this runs.
     */
    private void updateUserInfo(String key, String value) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(key, value);
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/perfect", params, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                User user = HttpTool.getReponseBean(jsonObject, User.class);
                user.token = CommonData.user.token;
                CommonData.user = user;
                IMUtil.updateIMInfo();

                setResult(Activity.RESULT_OK);

                //添加到本地联系人
                UserDao userDao = new UserDao();
                EaseUser easeUser = new EaseUser(CommonData.user._id);
                // The avatar URL is SERVER + "/api" + headPic, so a headPic of "/a.png" gives
                // SERVER + "/api/a.png".
                easeUser.setAvatar(CommonData.SERVER + "/api" + CommonData.user.headPic);
                easeUser.setNickname(CommonData.user.nickName);
                userDao.saveContact(easeUser);
            }
        });
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.titlelayout_left_btn:
                // In registration mode back continues to MainActivity instead of only closing this
                // screen.
                if (fromRegist) {
                    startActivity(new Intent(context, MainActivity.class));
                }
                finish();
                break;
            case R.id.titlelayout_func_btn:
                // Skip is refused while the nickname text is empty, so a nickname has to be
                // entered through the dialog before leaving registration.
                String nickname = ((TextView) findViewById(R.id.userinfo_nickname_tv)).getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    Toast.makeText(context, "请输入昵称", Toast.LENGTH_SHORT).show();
                    return;
                }
                startActivity(new Intent(context, MainActivity.class));
                finish();
                break;
            case R.id.add_child:
                // A user whose familyTag is set but whose isFamilyManager is not 1 only sees a
                // notice. Users without a familyTag may add children. The same rule guards edit
                // and delete in each row.
                if (CommonData.user.familyTag != null && CommonData.user.isFamilyManager != 1) {
                    new CommonDialog(context, R.drawable.icon_sb_dialog, "亲，请联系家庭管理员添加小孩！", null, "我知道了", null, null, null).show();
                    return;
                }
                // Request code 1 is the one onActivityResult checks before reloading.
                startActivityForResult(new Intent(context, ChildAddActivity.class), 1);
                break;
            case R.id.userinfo_nickname:
                // The current text is captured so the dialog opens prefilled, with the cursor
                // placed after the last character.
                final String name = ((TextView) findViewById(R.id.userinfo_nickname_tv)).getText().toString();
                EditDialog dialog = new EditDialog(context, "修改昵称", new EditDialog.OnClickListener() {
                    @Override
                    public void onClick(String str) {
                        ((TextView) findViewById(R.id.userinfo_nickname_tv)).setText(str);
                        updateUserInfo("nickName", str);
                    }
                }) {
                    @Override
                    public void initViews() {
                        super.initViews();
                        EditText editText = (EditText) findViewById(R.id.dialog_edit_et);
                        editText.setHint("请输入昵称");
                        editText.setText(name);
                        editText.setSelection(name.length());
                        // The length filter caps typing at 14 characters, matching setLimitLen(14)
                        // on the dialog.
                        InputFilter[] filters = {new InputFilter.LengthFilter(14)};
                        editText.setFilters(filters);
                    }
                };
                dialog.setLimitLen(14);
                dialog.show();
                break;
            case R.id.userinfo_sex:
                // The dialog is built once and reused, so the preselected index below is computed
                // only from the gender at the first open.
                if (sexDialog == null) {
                    final List<SimpleBean> list = CommonData.getSexList();
                    final TextView sexTextView = (TextView) findViewById(R.id.userinfo_sex_tv);
                    sexDialog = new SingleChoiceDialog(context, "选择性别", list, "name", new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            sexTextView.setText(list.get(position).name);
                            updateUserInfo("gender", list.get(position).id);
                        }
                    });
                    // -1 means nothing is preselected. Gender "0" maps to index 0 and "1" to index
                    // 1, which relies on those being the first two entries of the sex list.
                    int choiceindex = -1;
                    if ("0".equals(CommonData.user.gender)) {
                        choiceindex = 0;
                    } else if ("1".equals(CommonData.user.gender)) {
                        choiceindex = 1;
                    }
                    sexDialog.setChoiceindex(choiceindex);
                }
                sexDialog.show();

                break;
            case R.id.userinfo_qrcode:
                QRCodeDialog qrCodeDialog = new QRCodeDialog(context);
                qrCodeDialog.show();
                break;
        }
    }

    private SingleChoiceDialog sexDialog;

    /**
     * Reads children straight from CommonData.user.child on every call and keeps no copy of its
     * own, so it must be notified after the shared user or its list changes. getItem and getItemId
     * return placeholders, and rows look up their Child by position.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null child list counts as empty, so nothing is drawn before the user is loaded.
            return CommonData.user.child == null ? 0 : CommonData.user.child.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled row views are reused, and every listener is set again on each bind so
                // buttons act on the child now at this position.
                convertView = LayoutInflater.from(context).inflate(R.layout.child_item, null);
            }
            final Child bean = CommonData.user.child.get(position);
            ((TextView) convertView.findViewById(R.id.name_tv)).setText(bean.name);
            String sex = "";
            // Gender 0 shows as boy and 1 as girl; any other value leaves the text blank.
            if (bean.gender == 0) {
                sex = "男孩";
            } else if (bean.gender == 1) {
                sex = "女孩";
            }
            ((TextView) convertView.findViewById(R.id.sex_tv)).setText(sex);
            ((TextView) convertView.findViewById(R.id.userinfo_birthday_tv)).setText(bean.birthday);
            String relation = "";
            // The relation column shows the user's own family tag name, which is the same for
            // every row.
            if (CommonData.user.familyTag != null) {
                relation = CommonData.user.familyTag.name;
            }
            ((TextView) convertView.findViewById(R.id.userinfo_relation_tv)).setText(relation);

            // The per-field indicator icons are hidden in every row.
            convertView.findViewById(R.id.relation_iv).setVisibility(View.GONE);
            convertView.findViewById(R.id.name_iv).setVisibility(View.GONE);
            convertView.findViewById(R.id.sex_iv).setVisibility(View.GONE);
            convertView.findViewById(R.id.birthday_iv).setVisibility(View.GONE);

            convertView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonData.user.familyTag != null && CommonData.user.isFamilyManager != 1) {
                        new CommonDialog(context, R.drawable.icon_sb_dialog, "亲，请联系家庭管理员编辑小孩！", null, "我知道了", null, null, null).show();
                        return;
                    }
                    // The Child is passed as the "child" extra, and request code 1 makes a
                    // successful return reload the list.
                    startActivityForResult(new Intent(context, ChildAddActivity.class).putExtra("child", bean), 1);
                }
            });
            convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CommonData.user.familyTag != null && CommonData.user.isFamilyManager != 1) {
                        new CommonDialog(context, R.drawable.icon_sb_dialog, "亲，请联系家庭管理员删除小孩！", null, "我知道了", null, null, null).show();
                        return;
                    }
                    // Only the confirm button has a listener, and it calls delete; cancel just
                    // closes the dialog.
                    CommonDialog dialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认删除小孩吗？", null, "取消", "确认", null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delete(bean);
                        }
                    });
                    dialog.show();
                }
            });

            return convertView;
        }
    }
}
