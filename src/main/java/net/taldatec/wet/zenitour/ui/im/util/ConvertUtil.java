/*
 * Resolves IM account ids into profiles from the app server and saves them in UserDao as EaseUser
 * contacts. convert keeps only ids that have no local contact, while convertFromServer keeps every
 * id, and both hand an ordered, de-duplicated set to fetch. fetch sends one POST per id and counts
 * the replies in a shared one-element array, so the caller's listener hears back exactly once,
 * through finish, after the last reply.
 */
package net.taldatec.wet.zenitour.ui.im.util;

import android.content.Context;
import android.text.TextUtils;

import com.hyphenate.easeui.domain.EaseUser;

import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.db.UserDao;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * IM帐号(用户_id)转成服务器上的昵称和头像, 存进UserDao
 */
public class ConvertUtil {

	/** 只取本地还没有的用户 */
	public static void convert(Context context, List<EaseUser> users, HttpListener listener) {
		// LinkedHashSet drops repeated usernames but keeps list order, so each id is requested
		// once.
		Set<String> ids = new LinkedHashSet<>();
		UserDao dao = new UserDao();
		for (EaseUser user : users) {
			// A null lookup means there is no stored contact yet, and only those ids go to the
			// server.
			if (dao.getContactById(user.getUsername()) == null) {
				ids.add(user.getUsername());
			}
		}
		fetch(context, ids, listener);
	}

	/** 全部从服务器重新取 */
	public static void convertFromServer(Context context, List<EaseUser> users, HttpListener listener) {
		Set<String> ids = new LinkedHashSet<>();
		for (EaseUser user : users) {
			ids.add(user.getUsername());
		}
		fetch(context, ids, listener);
	}

	/** 逐个取用户资料; 都返回后回调一次: 有网络错误时onFail, 否则onComplete(不存在的用户跳过) */
	private static void fetch(Context context, final Set<String> ids, final HttpListener listener) {
		// An empty set would start no request, so no reply would ever reach the listener; finish
		// reports success directly instead.
		if (ids.isEmpty()) {
			finish(listener, null, null);
			return;
		}
		// The arrays let the anonymous callbacks change the countdown and the error fields. With 3
		// ids the counter goes 3, 2, 1, 0, and finish runs on the reply that reaches 0.
		final int[] left = {ids.size()};
		final String[] error = new String[2];
		for (final String id : ids) {
			HttpTool.doPost(context, CommonData.SERVER + "/api/user/front/selectsingle/" + id, null, new HttpListener() {
				@Override
				public void onComplete(JSONObject json) throws Exception {
					User user = HttpTool.getReponseBean(json, User.class);
					if (user != null) {
						EaseUser u = new EaseUser(id);
						u.setNickname(user.nickName);
						if (!TextUtils.isEmpty(user.headPic)) {
							// Paths that already start with "http" are kept as they are; all other
							// paths get the server base plus "/api" in front.
							u.setAvatar(user.headPic.startsWith("http") ? user.headPic : CommonData.SERVER + "/api" + user.headPic);
						}
						u.gender = user.gender;
						// For a manager account, the account field is stored in the mobile slot.
						u.mobile = user.isManager == 1 ? user.account : user.mobile;
						new UserDao().saveContact(u);
					}
					done();
				}

				@Override
				public void onFail(String code, String msg) throws Exception {
					// Only these two codes are recorded. Other failure codes just count down and
					// still end in success. If several replies match, the last one's code and
					// message win.
					if ("-10000".equals(code) || "".equals(code)) {
						error[0] = code;
						error[1] = msg;
					}
					done();
				}

				private void done() {
					if (--left[0] == 0) {
						finish(listener, error[0], error[1]);
					}
				}
			});
		}
	}

	private static void finish(HttpListener listener, String code, String msg) {
		try {
			if (code != null) {
				listener.onFail(code, msg);
			} else {
				// Success is a built JSON object with code "1001". Exceptions thrown by the
				// listener are printed, not rethrown.
				listener.onComplete(new JSONObject().put("code", "1001"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
