/*
 * Tests WebActivity and WebFragment against the shared backend by calling the WebView's YcClient
 * bridge from a separate thread. Bridge calls set the title and open PhotoDialog. The test then
 * answers the picked camera or album intent itself and reads the javascript: URL the WebView last
 * loaded to check the callback arguments for an accepted and a refused upload. Other tests answer
 * the geolocation prompt through dialog buttons, walk back through WebView history, and reload an
 * embedded fragment. CommonData.user is cleared after every test.
 */
package net.taldatec.wet.zenitour.web;

import static net.taldatec.wet.zenitour.TestSupport.seed;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.web.WebActivity;
import net.taldatec.wet.zenitour.ui.web.WebFragment;
import net.taldatec.wet.zenitour.view.dialog.PhotoDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private static final Backend SERVER = TestSupport.SERVER;
	/**
	 * Must match the whole loaded URL and captures the argument list; for example,
	 * javascript:onUploaded(0,"x",""); yields 0,"x","".
	 */
	private static final Pattern CALLBACK = Pattern.compile("javascript:onUploaded\\((.*)\\);");

	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void pageFromServerSetsTitleAndUploadsAPickedPhoto() throws Exception {
		seed("13900000000");
		String url = CommonData.SERVER + "/html/bridge.html";
		WebActivity a = start(new Intent().putExtra("url", url).putExtra("title", "网页"));
		WebView webView = (WebView) a.findViewById(R.id.webview);
		// The activity must load the intent's url unchanged.
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		// the page, as the stand-in serves it, sets its title on load
		String page = new String(get(url), "UTF-8");
		Matcher title = Pattern.compile("<title>(.*)</title>").matcher(page);
		assertTrue(title.find() && page.contains("YcClient.title(document.title)"));
		bridge(webView, "title", title.group(1));
		// Waits rather than asserting at once, because the bridge call came from another thread.
		waitFor(() -> "上传照片".equals(((TextView) a.findViewById(R.id.titlelayout_title_tv)).getText().toString()));

		// its button: ShowUpload("onUploaded"), then a photo picked from the album
		assertTrue(page.contains("ShowUpload(\"onUploaded\")"));
		ShadowActivity.IntentForResult asked = pick(a, webView, R.id.dialog_photo_album);
		// The album choice is expected to use request code 2; the camera test below expects 1.
		assertEquals(2, asked.requestCode);
		File photo = new File(a.getFilesDir(), "album.jpg");
		writeJpeg(photo);
		// The album result carries the picked photo as a file Uri in its data.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		JSONArray called = callback(webView);
		assertEquals(1, called.getInt(0));
		assertEquals("上传成功", called.getString(1));
		// On success the page gets code 1, the message, and a path starting with /upload/.
		assertTrue(called.getString(2), called.getString(2).startsWith("/upload/"));
		// the path is served back with the bytes the app uploaded
		File[] sent = a.getCacheDir().listFiles((d, n) -> n.startsWith("release_"));
		// Exactly one file whose name starts with release_ must be in the cache directory. Its
		// bytes, not those of album.jpg, are compared with what the server returns.
		assertEquals(1, sent.length);
		assertArrayEquals(Files.readAllBytes(sent[0].toPath()), get(CommonData.SERVER + "/api" + called.getString(2)));
	}

	@Test
	public void takenPhotoRefusedByServerGivesPageCodeAndMessage() throws Exception {
		CommonData.user = new User();
		// A user with id "nobody" and no token. The page is then expected to get code 0, the login
		// message and an empty path.
		CommonData.user._id = "nobody";
		WebActivity a = start(new Intent().putExtra("url", CommonData.SERVER + "/html/bridge.html"));
		WebView webView = (WebView) a.findViewById(R.id.webview);
		// No title extra is passed here, and the title view must then be hidden.
		assertFalse(a.findViewById(R.id.title).isShown());

		// the camera writes the photo where PhotoDialog asked
		ShadowActivity.IntentForResult asked = pick(a, webView, R.id.dialog_photo_camera);
		assertEquals(1, asked.requestCode);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
		// Writes the JPEG at the path formed from PhotoDialog's static fields, then returns
		// RESULT_OK with null data, as a camera that saved to a given output would.
		writeJpeg(new File(PhotoDialog.mFilePath + PhotoDialog.mFileName + ".jpg"));
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);

		JSONArray called = callback(webView);
		assertEquals(0, called.getInt(0));
		assertEquals("请先登录", called.getString(1));
		assertEquals("", called.getString(2));
	}

	@Test
	public void pageGetsTheLocationOnlyWhenTheUserAllows() throws Exception {
		WebActivity a = start(new Intent().putExtra("url", CommonData.SERVER + "/html/bridge.html"));
		List<String> answers = askLocation((WebView) a.findViewById(R.id.webview));
		assertTrue(answers.isEmpty()); // 先问用户
		// The left button must deny: the callback gets the origin with allow and retain both
		// false.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
		assertEquals("[" + CommonData.SERVER + " false false]", answers.toString());

		answers = askLocation((WebView) a.findViewById(R.id.webview));
		// The right button must allow, while retain stays false.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		assertEquals("[" + CommonData.SERVER + " true false]", answers.toString());
	}

	@Test
	public void backWalksPageHistoryThenCloses() throws Exception {
		String url = CommonData.SERVER + "/html/bridge.html";
		WebActivity a = start(new Intent().putExtra("url", url));
		WebView webView = (WebView) a.findViewById(R.id.webview);
		// the page followed a link: two entries in the WebView's history
		shadowOf(webView).pushEntryToHistory(url);
		shadowOf(webView).pushEntryToHistory(url + "?next");
		a.findViewById(R.id.titlelayout_left_btn).performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.titlelayout_left_btn).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void embeddedPageTakesTitleFromBridgeAndRefreshReloadsIt() throws Exception {
		BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		String url = CommonData.SERVER + "/html/bridge.html";
		Bundle args = new Bundle();
		args.putString("url", url);
		args.putString("title", "网页");
		WebFragment f = new WebFragment();
		f.setArguments(args);
		// The fragment needs a host activity. executePendingTransactions runs the commit at once,
		// so getView is not null on the next lines.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		WebView webView = (WebView) f.getView().findViewById(R.id.webview);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		// When embedded, the back button must stay hidden.
		assertFalse(f.getView().findViewById(R.id.titlelayout_left_btn).isShown());

		bridge(webView, "title", "上传照片");
		waitFor(() -> "上传照片".equals(((TextView) f.getView().findViewById(R.id.titlelayout_title_tv)).getText().toString()));
		// Loads another URL first, so the test can see that refresh goes back to the arguments'
		// url rather than reloading the current page.
		webView.loadUrl(url + "?next");
		f.refresh();
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());

		List<String> answers = askLocation(webView);
		assertTrue(answers.isEmpty()); // 先问用户
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		assertEquals("[" + CommonData.SERVER + " true false]", answers.toString());
	}

	/** The page asks for the location, as the WebView passes it on; what it was answered. */
	private static List<String> askLocation(WebView webView) {
		List<String> answers = new ArrayList<>();
		// Calls the chrome client directly, with a callback that adds "origin allow retain" to the
		// list each time it is invoked. It then idles so that a posted dialog appears. The list is
		// filled later, when a dialog button is clicked, which is why callers read it after
		// clicking.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(CommonData.SERVER,
				(origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
		shadowOf(Looper.getMainLooper()).idle();
		return answers;
	}

	private static WebActivity start(Intent intent) {
		// setup runs create through resume, and the given intent becomes the activity's intent.
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	/** Calls the page's YcClient the way the page does: off the main thread. */
	private static void bridge(WebView webView, String method, String arg) throws Exception {
		Object js = shadowOf(webView).getJavascriptInterface("YcClient");
		Throwable[] failed = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				// Looks the method up by name with one String parameter; setAccessible allows the
				// call when the bridge's class is not public.
				java.lang.reflect.Method m = js.getClass().getMethod(method, String.class);
				m.setAccessible(true);
				m.invoke(js, arg);
			} catch (Throwable e) {
				failed[0] = e;
			}
		}, "JavaBridge");
		t.start();
		// join makes sure the call has returned before bridge does. Anything it threw, including
		// an InvocationTargetException, is then rethrown on the test thread inside an
		// AssertionError.
		t.join();
		if (failed[0] != null) {
			throw new AssertionError(failed[0]);
		}
	}

	/** ShowUpload("onUploaded"), then the given choice in PhotoDialog; returns what it started. */
	private static ShadowActivity.IntentForResult pick(WebActivity a, WebView webView, int choice) throws Exception {
		bridge(webView, "ShowUpload", "onUploaded");
		// Waits until the latest dialog is a PhotoDialog and is showing.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof PhotoDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		// Returns the intent with its request code and removes it from the queue of started
		// activities.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** The arguments the page's callback gets, as its script would read them. */
	private static JSONArray callback(WebView webView) throws Exception {
		// The callback arrives as a loaded javascript: URL. String.valueOf turns a null URL into
		// "null", which keeps the wait going instead of throwing.
		waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("javascript:"));
		Matcher m = CALLBACK.matcher(shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getLastLoadedUrl(), m.matches());
		// Wrapping the captured list in brackets makes it a JSON array, so 1,"a","b" parses as
		// [1,"a","b"]. This works only if each argument is itself valid JSON.
		return new JSONArray("[" + m.group(1) + "]");
	}

	private static void writeJpeg(File file) throws Exception {
		// Creates any missing parent directories so that the write below does not fail for a path
		// in a folder not yet created.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank 40 by 30 bitmap saved as a JPEG at quality 90; only a real JPEG file is
			// needed, not any particular content.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * Reads the whole response into memory in 8 KB chunks; try-with-resources closes the stream
	 * even when a read fails.
	 */
	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}
}
