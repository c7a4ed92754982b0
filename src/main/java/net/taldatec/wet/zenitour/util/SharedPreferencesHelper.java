/*
 * Reads and writes string values in one private preferences file named "zenitour".
 */
package net.taldatec.wet.zenitour.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

	private final SharedPreferences sp;

	public SharedPreferencesHelper(Context context) {
		sp = context.getSharedPreferences("zenitour", Context.MODE_PRIVATE);
	}

	public String getValue(String key) {
		// A missing key returns "", not null.
		return sp.getString(key, "");
	}

	public void putValue(String key, String value) {
		// apply writes to disk in the background, while the in-memory value can be read at once.
		sp.edit().putString(key, value).apply();
	}
}
