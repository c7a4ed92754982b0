/*
 * Reads the launcher activity's class from the package's launch intent and builds it through
 * Robolectric's full lifecycle. It gives the first list up to ten seconds to fill, then dumps
 * whatever shows: visible texts to the console and the drawn window to a file.
 */
package net.taldatec.wet.zenitour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.Backend;

/**
 * The start: the backend stand-in, then the manifest's LAUNCHER activity in Robolectric at 480x800;
 * prints the texts on the screen and writes the screen to target/start.png.
 * mvn -q test -Dtest=StartScreen -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartScreen {

	/**
	 * Reading this field loads TestSupport, whose static block sets the server address property
	 * before the app first reads it.
	 */
	private static final Backend SERVER = TestSupport.SERVER;

	@Test
	public void start() throws Exception {
		System.out.println("backend stand-in: " + SERVER.url());
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		final View screen = activity.getWindow().getDecorView();
		// A timeout is not a failure; the screen is still dumped as it is.
		try {
			// the first page fills from the server
			TestSupport.waitFor(() -> {
				for (View v : views(screen)) {
					// A list counts as filled only when it is visible and has rows beyond its
					// header and footer views.
					if (v instanceof ListView && v.isShown() && ((ListView) v).getCount() > ((ListView) v).getHeaderViewsCount() + ((ListView) v).getFooterViewsCount()) {
						return true;
					}
				}
				return false;
			});
		} catch (AssertionError e) {
			System.out.println("(no list filled within 10 s)");
		}
		// Lays the window out again after the wait, so positions and drawing reflect the loaded
		// content.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		System.out.println(launcher.getName() + ":");
		Rect r = new Rect();
		for (View v : views(screen)) {
			// Prints only visible, non-empty text whose rectangle is at least partly on screen.
			if (v instanceof TextView && v.isShown() && v.getGlobalVisibleRect(r) && ((TextView) v).getText().length() > 0) {
				System.out.println("  " + ((TextView) v).getText());
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The output folder comes from the build.dir system property and defaults to target.
		File png = new File(System.getProperty("build.dir", "target"), "start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
	}

	/**
	 * Collects the views depth-first, each parent before its children and the children in order;
	 * the list includes the root itself.
	 */
	private static List<View> views(View v) {
		List<View> all = new ArrayList<>();
		all.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				all.addAll(views(((ViewGroup) v).getChildAt(i)));
			}
		}
		return all;
	}
}
