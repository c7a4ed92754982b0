/*
 * Logs the current user into Tencent IM with the id and signature held in CommonData.user. After a
 * successful login it pushes that user's nickname and avatar to the IM profile.
 */
package net.taldatec.wet.zenitour.util;

import android.text.TextUtils;
import android.util.Log;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;

import net.taldatec.wet.zenitour.common.CommonData;

/**
 * 腾讯IM登录和资料
 */
public class IMUtil {

	/** 用当前用户的_id和服务器下发的usersig登录腾讯IM, 成功后同步昵称头像 */
	public static void loginTencentIM() {
		// Without a logged-in app user there is no id or signature, so nothing is attempted.
		if (CommonData.user == null) {
			return;
		}
		TIMManager.getInstance().login(CommonData.user._id, CommonData.user.usersig, new TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				// A failed login is only logged and is not retried.
				Log.e("IMUtil", "IM登录失败 " + code + " " + desc);
			}

			@Override
			public void onSuccess() {
				updateIMInfo();
			}
		});
	}

	/** 更新IM用户信息(昵称, 头像) */
	public static void updateIMInfo() {
		if (CommonData.user == null) {
			return;
		}
		TIMFriendshipManager.getInstance().setNickName(CommonData.user.nickName, null);
		if (!TextUtils.isEmpty(CommonData.user.headPic)) {
			// The stored head picture is a server path, so it gets the server base plus "/api" in
			// front. No face URL is set when it is empty.
			TIMFriendshipManager.getInstance().setFaceUrl(CommonData.SERVER + "/api" + CommonData.user.headPic, null);
		}
	}
}
