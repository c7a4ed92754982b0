/*
 * Returns a device identifier. It tries the telephony device id first and falls back to
 * Settings.Secure.ANDROID_ID.
 */
package net.taldatec.wet.zenitour.ui.im.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class DevicesUtil {

	/** 设备IMEI; 无权限或取不到时用ANDROID_ID */
	public static String getIMEI(Context context) {
		String id = null;
		try {
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (SecurityException e) {
			// 没有READ_PHONE_STATE权限
		}
		// This covers both cases: a denied permission, which leaves id null, and an empty id from
		// the telephony service.
		if (TextUtils.isEmpty(id)) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}
}
