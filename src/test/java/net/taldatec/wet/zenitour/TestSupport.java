package net.taldatec.wet.zenitour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.tencent.qcloud.timchat.model.UserInfo;
import com.tencent.qcloud.timchat.ui.ConversationFragment;

import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.me.MeFragment;
import net.taldatec.wet.zenitour.util.IMUtil;
import net.taldatec.wet.zenitour.util.net.HttpListener;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import stubs.server.Backend;

/**
 * The backend stand-in on loopback, waiting for the app's background work, and calls and accounts on the stand-in.
 * A test class reads SERVER in a static field, so that the server address is set before the app reads it.
 */
public final class TestSupport {

	/**
	 * Port 0 takes any free port; started before the static block below reads its url.
	 */
	public static final Backend SERVER = Backend.start(0);

	/** 136…: no seed account (137/138/139…) has one; one more for each new phone of the run. */
	private static final AtomicLong nextPhone = new AtomicLong(System.nanoTime() % 100000000L);

	static {
		// read by CommonData.SERVER when the app first touches it
		System.setProperty("zenitour.server", SERVER.url());
	}

	private TestSupport() {
	}

	/** Hosts the Me tab alone, taps the avatar and picks the photo from the album: returns the crop the tab asks for. */
	public static Intent avatarCrop(MeFragment me, Uri picked) {
		// A plain BaseActivity host, so the tab runs without the main page.
		BaseActivity main = Robolectric.buildActivity(BaseActivity.class).setup().get();
		main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, me).commit();
		main.getSupportFragmentManager().executePendingTransactions();
		me.getView().findViewById(R.id.user_headimg).performClick();
		// Taps album in the photo dialog shown last.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo_album).performClick();
		// The album pick; its result carries the picked uri, and the next started activity is the
		// crop.
		Intent album = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, new Intent().setData(picked));
		return shadowOf(main).getNextStartedActivity();
	}

	/** Runs the main looper until the condition holds, or fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A ten-second deadline. Each round first runs pending main-looper tasks, so posted
		// callbacks run, then sleeps 10 ms for background threads.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Lays the view's screen out at 480x800, as a phone shows it; whether the view is seen whole on it. */
	public static boolean onScreen(View view) {
		View screen = view.getRootView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Seen whole only if inside 480x800; e.g. a view 100 tall at y 750 ends at 850, so false.
		return view.isShown() && at[0] >= 0 && at[1] >= 0 && at[0] + view.getWidth() <= 480 && at[1] + view.getHeight() <= 800;
	}

	/** The 消息 tab (ConversationFragment) of the logged-in user, on a screen of its own. */
	public static ListView messages() {
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConversationFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// The list found by R.id.list in the fragment's view.
		return (ListView) host.findViewById(R.id.list);
	}

	/** Posts to the stand-in with the current user's token (a GET without params); the answer's json, or fails with the server's message. */
	public static JSONObject post(String path, Object... keyValues) throws Exception {
		Map<String, Object> params = new HashMap<>();
		// Arguments alternate key, value; an odd count throws, and a key that is not a String
		// fails the cast.
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		final JSONObject[] answer = new JSONObject[1];
		final String[] failure = new String[1];
		HttpTool.doPost(RuntimeEnvironment.getApplication(), CommonData.SERVER + path, params.isEmpty() ? null : params, new HttpListener() {
			@Override
			public void onComplete(JSONObject json) {
				answer[0] = json;
			}

			@Override
			public void onFail(String code, String msg) {
				failure[0] = code + " " + msg;
			}
		});
		// Waits on the main looper so listener callbacks posted there can run.
		waitFor(() -> answer[0] != null || failure[0] != null);
		if (failure[0] != null) {
			throw new AssertionError(path + ": " + failure[0]);
		}
		return answer[0];
	}

	/** A phone number nobody has used yet. */
	public static String newPhone() {
		// 136 plus eight digits; e.g. counter 1234 gives 13600001234; the modulo keeps eight
		// digits, wrapping at the end.
		return String.format("136%08d", nextPhone.getAndIncrement() % 100000000L);
	}

	/** A new account (password 123456) with this nick name, as CommonData.user with nickName and mobile; not in IM. */
	public static User newUser(String nickName) throws Exception {
		String mobile = newPhone();
		post("/api/user/get/register/code", "mobile", mobile);
		CommonData.user = HttpTool.getReponseBean(post("/api/user/register/code", "mobile", mobile, "password", "123456",
				"code", SERVER.lastCode(mobile)), User.class);
		post("/api/user/front/perfect", "nickName", nickName);
		// Set here because the register answer comes from before perfect.
		CommonData.user.nickName = nickName;
		CommonData.user.mobile = mobile;
		return CommonData.user;
	}

	/** Logs in as a seed account (password 123456) and sets CommonData.user; not in IM. */
	public static User seed(String phone) throws Exception {
		// Cleared first so the login post goes without the previous user's token.
		CommonData.user = null;
		CommonData.user = HttpTool.getReponseBean(post("/api/login/user", "account", phone, "password", "123456"), User.class);
		return CommonData.user;
	}

	/** On this phone as the given user, in the app and in IM (the app's IM login with the server's usersig). */
	public static User login(final User user) throws Exception {
		CommonData.user = user;
		IMUtil.loginTencentIM();
		// IM login is asynchronous; wait until IM reports this user's id.
		waitFor(() -> user._id.equals(UserInfo.getInstance().getId()));
		return user;
	}
}
