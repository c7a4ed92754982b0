/*
 * Holds one shared helper, created when the class loads. Its logout signs out of both the Tencent
 * IM and Hyphenate clients. The nested UserProfileManager uploads avatar bytes to the app server,
 * then sets the returned path as the Tencent IM face URL.
 */
package net.taldatec.wet.zenitour.ui.im.util;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMManager;

import net.taldatec.wet.zenitour.base.BaseApplication;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * IM帮助类: 退出登录, 用户资料
 */
public class DemoHelper {

	private static DemoHelper instance = new DemoHelper();
	private final UserProfileManager userProfileManager = new UserProfileManager();

	public static DemoHelper getInstance() {
		return instance;
	}

	public UserProfileManager getUserProfileManager() {
		return userProfileManager;
	}

	/** 退出IM(腾讯IM和环信), 回调在后台线程 */
	public void logout(boolean unbindToken, EMCallBack callback) {
		// The Tencent logout gets no callback, so only the Hyphenate result reaches the caller's
		// callback.
		TIMManager.getInstance().logout(null);
		EMClient.getInstance().logout(unbindToken, callback);
	}

	public static class UserProfileManager {

		/** 上传头像到服务器, 再设为IM头像; 返回是否已开始上传 */
		public boolean uploadUserAvatar(byte[] data) {
			// The bytes always go to the same cache file, so each upload overwrites the one
			// before.
			File file = new File(BaseApplication.context.getCacheDir(), "im_avatar.png");
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			} catch (Exception e) {
				// A write failure returns false, and no upload is started.
				return false;
			}
			Map<String, Object> params = new HashMap<>();
			params.put("upimage", file);
			HttpTool.doPost(BaseApplication.context, CommonData.SERVER + "/api/upload/image", params, new HttpListener() {
				@Override
				public void onComplete(JSONObject json) throws Exception {
					// The server's "result" path gets the server base plus "/api" in front; no
					// failure handler is supplied here.
					TIMFriendshipManager.getInstance().setFaceUrl(CommonData.SERVER + "/api" + json.optString("result"), null);
				}
			});
			// true only means the request was started, not that the upload or the face update
			// worked.
			return true;
		}
	}
}
