package net.taldatec.wet.zenitour.ui.me;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.EMCallBack;
import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.base.BaseFragment;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.ContactListActivity;
import net.taldatec.wet.zenitour.ui.im.db.InviteMessgeDao;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.ui.im.signin.MySignListActivity;
import net.taldatec.wet.zenitour.ui.im.util.DemoHelper;
import net.taldatec.wet.zenitour.ui.publish.MyPublishActivity;
import net.taldatec.wet.zenitour.util.IMUtil;
import net.taldatec.wet.zenitour.util.SharedPreferencesHelper;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.PhotoDialog;

import org.json.JSONObject;

public class MeFragment extends BaseFragment implements View.OnClickListener {

    private View rootView, newfriend_num;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = LayoutInflater.from(context).inflate(R.layout.me, null);

        newfriend_num = rootView.findViewById(R.id.newfriend_num);

        rootView.findViewById(R.id.titlelayout_title_tv).setOnClickListener(this);

        rootView.findViewById(R.id.user_headimg).setOnClickListener(this);
        rootView.findViewById(R.id.account_userinfo).setOnClickListener(this);
        rootView.findViewById(R.id.me_mypublish).setOnClickListener(this);
        rootView.findViewById(R.id.me_setting).setOnClickListener(this);
        rootView.findViewById(R.id.me_family).setOnClickListener(this);
        rootView.findViewById(R.id.me_mycollect).setOnClickListener(this);
        rootView.findViewById(R.id.me_sign).setOnClickListener(this);
        rootView.findViewById(R.id.me_myorder).setOnClickListener(this);
        rootView.findViewById(R.id.account_contactlist).setOnClickListener(this);
        rootView.findViewById(R.id.logout).setOnClickListener(this);

        if (CommonData.user != null && CommonData.user.isManager == 1) {
            rootView.findViewById(R.id.me_family).setVisibility(View.GONE);
            rootView.findViewById(R.id.me_family_line).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.me_myorder_tv)).setText("活动订单");
        }
        showUserInfo();

        return rootView;
    }

    private long unreadCountF, unreadCountG;

    private void getNewfriendNum() {
        if (CommonData.user == null) {
            unreadCountF = 0;
            unreadCountG = 0;
            setNewfriendNum();
            return;
        }

        FriendshipManagerPresenter friendshipPresenter = new FriendshipManagerPresenter(new FriendshipMessageView() {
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

        GroupManagerPresenter groupPresenter = new GroupManagerPresenter(new GroupManageMessageView() {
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

    private void setNewfriendNum() {
        long unreadCount = 0;
        unreadCount += unreadCountF;
        unreadCount += unreadCountG;
        newfriend_num.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
    }

    void registerGroupChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_group_changed");
        intentFilter.addAction("action_contact_changed");

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("action_group_changed") || action.equals("action_contact_changed")) {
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
    public void onResume() {
        super.onResume();

        getNewfriendNum();
    }

    private void showUserInfo() {
        if (CommonData.user != null) {
            SimpleImageLoader.display(context, (ImageView) rootView.findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + CommonData.user.headPic, R.drawable.default_headimg1);
            ((TextView) rootView.findViewById(R.id.nickname)).setText(CommonData.user.nickName);

            ((TextView) rootView.findViewById(R.id.phone)).setText(TextUtils.isEmpty(CommonData.user.account) ? CommonData.user.mobile : CommonData.user.account);

            if ("0".equals(CommonData.user.gender)) {
                ((ImageView) rootView.findViewById(R.id.user_sex)).setImageResource(R.drawable.sex_boy);
                rootView.findViewById(R.id.user_sex).setVisibility(View.VISIBLE);
            } else if ("1".equals(CommonData.user.gender)) {
                ((ImageView) rootView.findViewById(R.id.user_sex)).setImageResource(R.drawable.sex_girl);
                rootView.findViewById(R.id.user_sex).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.user_sex).setVisibility(View.GONE);
            }
        }
    }


    //更改头像*******************************************

    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // 解决7.0无法加载问题
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            File out = new File(PhotoDialog.mFilePath + "img_temp.jpg");
            if (!out.getParentFile().exists()) {
                out.getParentFile().mkdirs();
            }
            Uri imgUri = Uri.fromFile(out);
            intent.putExtra("output", imgUri);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        }

        intent.setDataAndType(uri, "image/*");
        //发送裁剪信号
        intent.putExtra("crop", "true");
        //X方向上的比例
        intent.putExtra("aspectX", 1);
        //Y方向上的比例
        intent.putExtra("aspectY", 1);
        //裁剪区的宽
        intent.putExtra("outputX", 360);
        //裁剪区的高
        intent.putExtra("outputY", 360);
        //是否返回数据
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    private File mFile;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1://拍照修改头像

                File picture = new File(PhotoDialog.mFilePath + PhotoDialog.mFileName
                        + ".jpg");
                if (!picture.exists()) {
                    try {
                        picture.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Uri uri;
                //解决7.0无法加载问题
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", picture);
                } else {
                    uri = Uri.fromFile(picture);
                }
                startPhotoZoom(uri);
                break;
            case 2: // 调用相册后返回
                if (imageReturnIntent != null) {
                    startPhotoZoom(imageReturnIntent.getData());
                }
                break;
            case 3: //调用裁剪 后
                if (imageReturnIntent != null) {
                    Bundle extras = imageReturnIntent.getExtras();
                    if (extras != null && extras.getParcelable("data") != null) {
                        Bitmap photo = extras.getParcelable("data");

                        File file = new File(PhotoDialog.mFilePath);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        File photoFile = new File(file, PhotoDialog.mFileName + ".jpg");
                        try {
                            photoFile.createNewFile();
                            FileOutputStream fos = new FileOutputStream(photoFile);
                            if (photo.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                                fos.flush();
                                mFile = photoFile;
                            }
                            fos.close();
                            //更新头像
                            uploadImg();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "头像保存失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mFile = new File(PhotoDialog.mFilePath + "img_temp.jpg");
                        uploadImg();
                    }
                }
                break;
            case 4:
                showUserInfo();
                break;
            default:
                break;
        }
    }

    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    // 上传头像到IM服务器
    private void uploadUserAvatar(final byte[] data) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                DemoHelper.getInstance().getUserProfileManager().uploadUserAvatar(data);
            }
        }).start();
    }

    private void uploadImg() {
        Map<String, Object> param = new HashMap<>();
        param.put("upimage", mFile);

        showProgress();
        HttpTool.doPost(context, CommonData.SERVER + "/api/upload/image", param, new HttpListener() {
            @Override
            public void onComplete(JSONObject obj) throws Exception {
                String path = obj.optString("result");
                updateHeadImage(path);
            }

            @Override
            public void onFail(String code, String error) throws Exception {
                if ("".equals(code)) {
                    Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                }
                dismissProgress();
            }
        });
    }

    private void updateHeadImage(String path) {
        Map<String, Object> param = new HashMap<>();
        param.put("headPic", path);
        HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/perfect", param, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject obj) throws Exception {
                //更新IM用户信息
                IMUtil.updateIMInfo();
                User user = HttpTool.getReponseBean(obj, User.class);
                user.token = CommonData.user.token;
                CommonData.user = user;
                SimpleImageLoader.display(context, (ImageView) rootView.findViewById(R.id.user_headimg), CommonData.SERVER + "/api" + CommonData.user.headPic, R.drawable.default_headimg);
                UserDao dao = new UserDao();
                EaseUser easeUser = new EaseUser(CommonData.user._id);
                easeUser.setAvatar(CommonData.SERVER + "/api" + CommonData.user.headPic);
                easeUser.setNickname(CommonData.user.nickName);
                easeUser.mobile = CommonData.user.mobile;
                dao.saveContact(easeUser);
            }
        });
    }
    //更改头像**************************************************************

    private void logout() {
        showProgress();

        DemoHelper.getInstance().logout(true, new EMCallBack() {

            @Override
            public void onSuccess() {
                ((BaseActivity) context).handler.post(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgress();
                        new InviteMessgeDao().deleteAllMessage();
                        CommonData.user = null;
                        new SharedPreferencesHelper(context).putValue("pwd", "");
                        startActivity(new Intent(context, LoginActivity.class));
                        ((BaseActivity) context).finish();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, final String message) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dismissProgress();
                        Toast.makeText(getActivity(), message + code, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.titlelayout_left_btn:
                context.finish();
            case R.id.user_headimg:
                new PhotoDialog(context, this).show();
                break;
            case R.id.account_contactlist:
                intent = new Intent(context, ContactListActivity.class);
                startActivity(intent);
                break;
            case R.id.logout:
                CommonDialog dialog = new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认退出登录吗？", null, "取消", "确认", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        logout();
                    }
                });
                dialog.show();
                break;
            case R.id.me_mypublish:
                startActivity(new Intent(context, MyPublishActivity.class));
                break;
            case R.id.me_setting:
                startActivity(new Intent(context, SettingActivity.class));
                break;
            case R.id.me_family:
                startActivity(new Intent(context, FamilyActivity.class));
                break;
            case R.id.me_mycollect:
                startActivity(new Intent(context, MyCollectActivity.class));
                break;
            case R.id.me_sign:
                startActivity(new Intent(context, MySignListActivity.class));
                break;
            case R.id.me_myorder:
                startActivity(new Intent(context, MyOrderActivity.class));
                break;
            case R.id.account_userinfo:
                startActivityForResult(new Intent(context, UserInfoActivity.class), 4);
                break;
        }
    }
}
