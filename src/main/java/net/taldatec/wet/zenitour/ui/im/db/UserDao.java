/*
 * Caches contacts in a private SharedPreferences file, one JSON string per username holding nick,
 * avatar, gender and mobile. saveContact writes these keys and getContactById reads them back.
 */
package net.taldatec.wet.zenitour.ui.im.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.hyphenate.easeui.domain.EaseUser;

import net.taldatec.wet.zenitour.base.BaseApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地联系人缓存: IM帐号 -> 昵称, 头像, 性别, 手机号
 */
public class UserDao {

	/**
	 * Read when a UserDao is constructed, so BaseApplication.context must already be set.
	 */
	private final SharedPreferences store = BaseApplication.context.getSharedPreferences("im_contacts", Context.MODE_PRIVATE);

	/** 缓存的联系人, 没有时返回null */
	public EaseUser getContactById(String username) {
		String json = username == null ? null : store.getString(username, null);
		if (json == null) {
			return null;
		}
		try {
			JSONObject o = new JSONObject(json);
			EaseUser user = new EaseUser(username);
			// The null fallback keeps absent keys as null rather than empty strings.
			user.setNickname(o.optString("nick", null));
			user.setAvatar(o.optString("avatar", null));
			user.gender = o.optString("gender", null);
			user.mobile = o.optString("mobile", null);
			return user;
		} catch (JSONException e) {
			return null;
		}
	}

	/** 保存或替换联系人 */
	public void saveContact(EaseUser user) {
		try {
			JSONObject o = new JSONObject();
			// org.json's put with a null value removes the key, so null fields are simply absent
			// and read back as null.
			o.put("nick", user.getNickname());
			o.put("avatar", user.getAvatar());
			o.put("gender", user.gender);
			o.put("mobile", user.mobile);
			store.edit().putString(user.getUsername(), o.toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
