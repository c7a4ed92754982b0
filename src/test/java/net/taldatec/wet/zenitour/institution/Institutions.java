package net.taldatec.wet.zenitour.institution;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;

import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Calls to the stand-in and reading the lists, for the institution tests. */
final class Institutions {

	private static long next = System.nanoTime() % 100000000L;

	private Institutions() {
	}

	/** Posts to the stand-in; returns the answer's json, or fails with the server's message. */
	static JSONObject post(String path, Object... keyValues) throws Exception {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		final JSONObject[] answer = new JSONObject[1];
		final String[] failure = new String[1];
		HttpTool.doPost(RuntimeEnvironment.getApplication(), CommonData.SERVER + path, params, new HttpListener() {
			@Override
			public void onComplete(JSONObject json) {
				answer[0] = json;
			}

			@Override
			public void onFail(String code, String msg) {
				failure[0] = code + " " + msg;
			}
		});
		waitFor(() -> answer[0] != null || failure[0] != null);
		if (failure[0] != null) {
			throw new AssertionError(path + ": " + failure[0]);
		}
		return answer[0];
	}

	/** Registers a new account (it follows nothing) and logs in with it, setting CommonData.user. */
	static User newUser() throws Exception {
		String phone = String.format("135%08d", next++ % 100000000L);
		post("/api/user/get/register/code", "mobile", phone);
		post("/api/user/register/code", "mobile", phone, "password", "123456", "code", TestSupport.SERVER.lastCode(phone));
		CommonData.user = HttpTool.getReponseBean(post("/api/login/user", "account", phone, "password", "123456"), User.class);
		return CommonData.user;
	}

	/** The names a list shows, between its empty-notice header and its footer. */
	static List<String> names(ListView lv) {
		List<String> names = new ArrayList<>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}
}
