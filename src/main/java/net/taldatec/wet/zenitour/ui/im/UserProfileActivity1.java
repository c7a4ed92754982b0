/*
 * Shows a user's profile and lets the viewer open a chat with them or remove them as a friend. The
 * user id comes from the "username" extra. The message and delete buttons appear only when
 * showDelete is true, and never on the logged-in user's own profile. The profile is fetched from
 * the server, saved locally as an EaseUser and then rendered. Deleting asks for confirmation first
 * and goes through the friendship presenter.
 */
package net.taldatec.wet.zenitour.ui.im;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hyphenate.easeui.domain.EaseUser;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.ext.sns.TIMFriendStatus;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipManageView;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.util.ActivityManager;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;
import net.taldatec.wet.zenitour.util.net.SimpleImageLoader;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import org.json.JSONObject;

public class UserProfileActivity1 extends BaseActivity implements View.OnClickListener {

	/**
	 * Id of the profiled user; it is used for the fetch, the friend deletion and opening the chat.
	 */
	private String userid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.em_user_profile);
		
		((TextView)findViewById(R.id.titlelayout_title_tv)).setText("详细资料");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

		findViewById(R.id.sent_message).setOnClickListener(this);

        findViewById(R.id.delete).setOnClickListener(this);

        userid = getIntent().getStringExtra("username");

		if (getIntent().getBooleanExtra("showDelete", false)) {
            findViewById(R.id.delete).setVisibility(View.VISIBLE);
			findViewById(R.id.sent_message).setVisibility(View.VISIBLE);
			
		} else {
            findViewById(R.id.delete).setVisibility(View.GONE);
            findViewById(R.id.sent_message).setVisibility(View.GONE);
		}

		//隐藏自己
		if (userid.equals(CommonData.user._id)){
            findViewById(R.id.sent_message).setVisibility(View.GONE);
            findViewById(R.id.delete).setVisibility(View.GONE);
        }

		getUserInfo(userid);
	}


	/**
	 * Posts to selectsingle/{id} with no body. On success it saves a contact record through
	 * UserDao, with avatar URL equal to server + "/api" + headPic and the initial letter cleared,
	 * then fills the views.
	 */
	private void getUserInfo(final String id){
        showProgress();
        String url=CommonData.SERVER + "/api/user/front/selectsingle/"+id;
        HttpTool.doPost(context, url, null, new HttpListener(context) {
            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                User user = HttpTool.getReponseBean(jsonObject, User.class);

                EaseUser u=new EaseUser(id);
                u.setAvatar(CommonData.SERVER + "/api"+user.headPic);
                u.setNickname(user.nickName);
                u.setInitialLetter(null);
                u.gender=user.gender;
                u.mobile = user.mobile;
                new UserDao().saveContact(u);
                ((TextView)findViewById(R.id.phone)).setText(user.mobile);
                ((TextView)findViewById(R.id.username)).setText(user.nickName);

                // Gender is a string code: "0" shows the boy icon, "1" the girl icon, and anything
                // else, including null, hides the icon.
                if ("0".equals(user.gender)){
                    ((ImageView)findViewById(R.id.sex)).setImageResource(R.drawable.sex_boy);
                    findViewById(R.id.sex).setVisibility(View.VISIBLE);
                }else if ("1".equals(user.gender)){
                    ((ImageView)findViewById(R.id.sex)).setImageResource(R.drawable.sex_girl);
                    findViewById(R.id.sex).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.sex).setVisibility(View.GONE);
                }

                SimpleImageLoader.display(context,(ImageView)findViewById(R.id.user_headimg),CommonData.SERVER + "/api"+user.headPic,R.drawable.head_other);

                // For manager accounts the phone field shows the account instead, overwriting the
                // mobile set above.
                if (user.isManager==1){
                    ((TextView)findViewById(R.id.phone)).setText(user.account);
                }
            }
        });


    }

    /**
     * Removes userid as a friend; the outcome arrives in onDelFriend.
     */
    private void delete(){
        FriendshipManagerPresenter friendshipManagerPresenter=new FriendshipManagerPresenter(new FriendshipManageView() {
            @Override
            public void onAddFriend(TIMFriendStatus status) {

            }

            @Override
            public void onDelFriend(TIMFriendStatus status) {

                // Statuses not listed below produce no feedback.
                switch (status) {
                    case TIM_FRIEND_STATUS_SUCC:
                        Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
                        ActivityManager.getInstance().remove(ChatActivity.class);
                        finish();
                        break;
                    case TIM_FRIEND_STATUS_UNKNOWN:
                        Toast.makeText(context, getResources().getString(R.string.profile_del_fail), Toast.LENGTH_SHORT).show();
                        break;
                    // Reported as success too, since the user is not a friend afterwards either
                    // way. Both success cases close any open ChatActivity and this screen.
                    case TIM_DEL_FRIEND_STATUS_NO_FRIEND:
                        Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
                        ActivityManager.getInstance().remove(ChatActivity.class);
                        finish();
                        break;

                }

            }

            @Override
            public void onChangeGroup(TIMFriendStatus status, String userID) {

            }
        });
        
        friendshipManagerPresenter.delFriend(userid);
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.titlelayout_left_btn:
                finish();
                break;

            case R.id.delete:

                // Deletion runs only from the confirm button of this dialog.
                CommonDialog dialog=new CommonDialog(context, R.drawable.icon_wh_dialog, "亲，确认删除好友吗？", null, "取消", "确认", null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        delete();
                    }
                });
                dialog.show();

                break;

            case R.id.sent_message:
                //返回会话
                ActivityManager.getInstance().remove(ChatActivity.class);
                ChatActivity.navToChat(context, userid, TIMConversationType.C2C);

                break;




        }

    }
}
