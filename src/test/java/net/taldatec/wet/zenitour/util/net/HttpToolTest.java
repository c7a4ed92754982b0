/*
 * Exercises HttpTool against the shared test backend. Each post goes through doPost with an Answer
 * listener, and the test waits until that listener has recorded either a JSON reply or a failure.
 * The tests cover registering with an SMS code and then logging in, the server's failure messages
 * for a wrong code or password, and two multipart upload routes whose returned paths are fetched
 * back and compared byte for byte. CommonData.user carries the logged-in user between calls and is
 * cleared after every test.
 */
package net.taldatec.wet.zenitour.util.net;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class HttpToolTest {

	/**
	 * The tests read the SMS code this backend last issued for a phone from it directly, instead
	 * of receiving a message.
	 */
	private static final Backend SERVER = TestSupport.SERVER;

	private final Context context = RuntimeEnvironment.getApplication();

	/** What the server answered: the json on success, or the code and message on failure. */
	static class Answer extends HttpListener {
		JSONObject json;
		String failCode;
		String failMsg;

		@Override
		public void onComplete(JSONObject json) {
			this.json = json;
		}

		@Override
		public void onFail(String code, String msg) {
			failCode = code;
			failMsg = msg;
		}

		/**
		 * True once either callback has run: json is set by onComplete, failCode by onFail.
		 */
		boolean done() {
			return json != null || failCode != null;
		}
	}

	/**
	 * Sends params to CommonData.SERVER plus path and returns only after done() holds, so callers
	 * can read json or failCode at once. One test below passes null params for a request that
	 * needs only the logged-in user.
	 */
	private Answer post(String path, Map<String, Object> params) throws Exception {
		final Answer answer = new Answer();
		HttpTool.doPost(context, CommonData.SERVER + path, params, answer);
		waitFor(answer::done);
		return answer;
	}

	/**
	 * Builds a map from alternating key and value arguments, so params("mobile", p, "code", c)
	 * gives {mobile=p, code=c}. Keys must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException at keyValues[i + 1].
	 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	@After
	public void logout() {
		// Clears the logged-in user so that a token set by one test does not reach the next.
		CommonData.user = null;
	}

	@Test
	public void registerWithTheSmsCodeThenLogInGivesTheUserWithItsToken() throws Exception {
		String phone = "13900000001";
		assertEquals(null, post("/api/user/get/register/code", params("mobile", phone)).failCode);
		// This is the code the backend issued in answer to the request just above.
		String code = SERVER.lastCode(phone);
		assertEquals(null, post("/api/user/register/code", params("mobile", phone, "password", "secret1", "code", code)).failCode);

		User user = HttpTool.getReponseBean(post("/api/login/user", params("account", phone, "password", "secret1")).json, User.class);
		assertEquals(phone, user.mobile);
		assertFalse(user.token.isEmpty());

		// the token is sent as usertoken and names the user
		CommonData.user = user;
		// No params are sent, so the user that comes back can only be identified through
		// CommonData.user, set on the line above.
		User me = HttpTool.getReponseBean(post("/api/user/front/selectsingle", null).json, User.class);
		assertEquals(user._id, me._id);
	}

	@Test
	public void aWrongPasswordOrCodeFailsWithTheServersMessage() throws Exception {
		String phone = "13900000002";
		post("/api/user/get/register/code", params("mobile", phone));
		// Picks a code that must differ from the issued one: if the backend issued "000000" the
		// wrong code is "111111", otherwise it is "000000".
		String wrongCode = SERVER.lastCode(phone).equals("000000") ? "111111" : "000000";
		Answer badCode = post("/api/user/register/code", params("mobile", phone, "password", "secret1", "code", wrongCode));
		assertEquals("验证码错误", badCode.failMsg);

		// Registers with the right code this time, so the account exists and the login below fails
		// only on its password.
		post("/api/user/register/code", params("mobile", phone, "password", "secret1", "code", SERVER.lastCode(phone)));
		Answer badPassword = post("/api/login/user", params("account", phone, "password", "secret2"));
		assertEquals("密码错误", badPassword.failMsg);
	}

	@Test
	public void anUploadReturnsAPathTheServerServesBack() throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		// Only bytes are compared later, so the file's content need not be a real JPEG.
		byte[] bytes = "not really a jpeg".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();

		// multipart through Apache httpmime
		final Answer upload = new Answer();
		HttpTool.httpUpload(CommonData.SERVER + "/api/upload/video", file, upload);
		waitFor(upload::done);
		// The video route nests the stored path under result.oldVideo, while the image route below
		// returns it as result itself.
		assertArrayEquals(bytes, fetch(upload.json.getJSONObject("result").getString("oldVideo")));

		// multipart through AQuery, as the screens upload images
		Answer image = post("/api/upload/image", params("file", file));
		assertArrayEquals(bytes, fetch(image.json.getString("result")));
	}

	/**
	 * Downloads CommonData.SERVER + "/api" + path in full, because the upload routes return paths
	 * without that prefix. The loop stops when read returns -1 at end of stream, and also on 0.
	 */
	private static byte[] fetch(String path) throws Exception {
		InputStream in = new URL(CommonData.SERVER + "/api" + path).openStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
