/*
 * Opens the dialer prefilled with a number without placing the call; the new-task flag lets a
 * non-activity context start it.
 */
package net.taldatec.wet.zenitour.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TakePhoneMessage {

	/** 打开拨号界面 */
	public static void takePhone(Context context, String phone) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
