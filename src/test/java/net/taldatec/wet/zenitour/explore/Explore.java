package net.taldatec.wet.zenitour.explore;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;

import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Calls to the stand-in for the Explore tests. */
final class Explore {

	private Explore() {
	}

	/** Posts to the stand-in (a GET without params); returns the answer's json, or fails with the server's message. */
	static JSONObject post(String path, Object... keyValues) throws Exception {
		Map<String, Object> params = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		final JSONObject[] answer = new JSONObject[1];
		final String[] failure = new String[1];
		HttpTool.doPost(RuntimeEnvironment.getApplication(), CommonData.SERVER + path, keyValues.length == 0 ? null : params, new HttpListener() {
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

	/** Logs in as the seed's demo user (who has a child on file) and sets CommonData.user. */
	static User loginDemo() throws Exception {
		CommonData.user = HttpTool.getReponseBean(post("/api/login/user", "account", "13900000000", "password", "123456"), User.class);
		return CommonData.user;
	}
}
