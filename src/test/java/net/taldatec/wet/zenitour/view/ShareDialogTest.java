/*
 * Drives ShareDialog's four buttons from a BaseActivity. With no target apps installed, each
 * button must show a dialog whose title names the app to install. With the third and fourth
 * targets installed, the intents they start must carry the title, text and link. A loopback
 * HttpServer, started once for the class, serves the app icon as the share image, and the fourth
 * button's intent must carry a thumbnail. Waits pump the main looper until a condition holds or
 * ten seconds pass.
 */
package net.taldatec.wet.zenitour.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.view.dialog.ShareDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
	/**
	 * LINK is never loaded; it is only compared against intent extras.
	 */
	private static final String TITLE = "星河夏令营", TEXT = "青少年户外营地", LINK = "https://zenitour.example/html/share/share_page.html?key=7";
	/**
	 * Shared by every test in the class: created in serveImage and stopped in stopServer.
	 */
	private static HttpServer server;
	/**
	 * Set only after the server has bound, because the port is not known before then.
	 */
	private static String IMAGE;

	/** serves the app icon as the share's image on loopback */
	@BeforeClass
	public static void serveImage() throws Exception {
		// The path is relative, so the tests must run with the module directory as the working
		// directory.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
		// Port 0 lets the system choose a free port. The second 0 keeps the default connection
		// backlog.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/logo.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Sends status 200 with png.length as a fixed content length, writes exactly that
				// many bytes, then closes the exchange.
				exchange.sendResponseHeaders(200, png.length);
				exchange.getResponseBody().write(png);
				exchange.close();
			}
		});
		server.start();
		IMAGE = "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png";
	}

	@AfterClass
	public static void stopServer() {
		// Stops at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

	private void share(int button) {
		// Each call builds and shows a new dialog, so getLatestDialog afterwards finds whatever
		// that click opened.
		ShareDialog dialog = new ShareDialog(activity, TITLE, TEXT, IMAGE, LINK);
		dialog.show();
		dialog.findViewById(button).performClick();
	}

	/** runs the main looper until the condition holds (the image is fetched on another thread) */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Checks the condition first. While it is false, the loop fails once 10000 ms have passed,
		// otherwise idles the main looper and sleeps 10 ms before checking again. A condition
		// already true returns without idling.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Callable<Boolean> says(final String message) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest dialog is checked. It must be showing and have a dialog_title_tv
				// whose text equals message; no dialog, or no such view, counts as false.
				Dialog d = ShadowDialog.getLatestDialog();
				TextView tv = d == null ? null : (TextView) d.findViewById(R.id.dialog_title_tv);
				return tv != null && d.isShowing() && message.equals(tv.getText().toString());
			}
		};
	}

	private void install(String pkg) {
		// Registers a package carrying only its packageName, so the package manager reports that
		// app as installed.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	@Test
	public void withoutTheAppsTheDialogSaysSo() throws Exception {
		share(R.id.share1);
		// The first two buttons expect the same message, and the third and fourth each expect
		// their own.
		waitFor(says("请安装微信客户端"));
		share(R.id.share2);
		waitFor(says("请安装微信客户端"));
		share(R.id.share3);
		waitFor(says("请安装QQ客户端"));
		share(R.id.share4);
		waitFor(says("请安装微博客户端"));
	}

	@Test
	public void qqAndWeiboReceiveTitleTextAndLink() throws Exception {
		install("com.tencent.mobileqq");
		install("com.sina.weibo");
		share(R.id.share3);
		// The third target's intent is read right after the click with no wait, while the fourth
		// target's intent below needs the looper pumped first.
		Intent qq = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		assertEquals(TITLE, qq.getStringExtra("title"));
		assertEquals(TEXT, qq.getStringExtra("summary"));
		assertEquals(LINK, qq.getStringExtra("targetUrl"));

		share(R.id.share4);
		final Intent[] weibo = new Intent[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Assigns inside the condition to keep the intent, because getNextStartedActivity
				// removes it from the queue and a second call would return the next intent or
				// null.
				return (weibo[0] = shadowOf(activity).getNextStartedActivity()) != null;
			}
		});
		assertEquals("com.sina.weibo", weibo[0].getPackage());
		String text = weibo[0].getStringExtra("_weibo_message_text");
		// The text must contain all three strings; the text itself is the failure message.
		assertTrue(text, text.contains(TITLE) && text.contains(TEXT) && text.contains(LINK));
		assertEquals(LINK, weibo[0].getStringExtra("_weibo_message_url"));
		// A nonempty thumbnail is the test's evidence that the image served on loopback was used.
		assertTrue(weibo[0].getByteArrayExtra("_weibo_message_thumb").length > 0);
	}
}
