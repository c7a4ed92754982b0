/*
 * Checks three dialogs inside a BaseActivity built by Robolectric. The QR dialog's image must
 * decode with ZXing to JSON holding the current user's id. A loading dialog shown by a screen must
 * be closed when that screen is destroyed. The single-choice dialog must report nothing when
 * confirmed before a choice, and the tapped item after one. Native graphics mode gives the bitmap
 * real pixels for the decoder to read.
 */
package net.taldatec.wet.zenitour.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.SimpleBean;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.view.dialog.QRCodeDialog;
import net.taldatec.wet.zenitour.view.dialog.SingleChoiceDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
	/**
	 * JUnit creates one instance per test method, so each test gets a fresh activity.
	 */
	private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

	@Test
	public void qrCodeShowsTheUsersIdWithTheLogo() throws Exception {
		CommonData.user = new User();
		CommonData.user._id = "5a1b2c3d";
		QRCodeDialog dialog = new QRCodeDialog(activity);
		dialog.show();
		// The bitmap is read straight from the qrcode_two ImageView, so its drawable must be a
		// BitmapDrawable or the cast throws.
		Bitmap bm = ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrcode_two)).getDrawable()).getBitmap();
		int[] pixels = new int[bm.getWidth() * bm.getHeight()];
		// Copies the ARGB pixels row by row, with the stride equal to the width, into the int
		// array that RGBLuminanceSource takes. HybridBinarizer then turns them into black and
		// white for QRCodeReader.
		bm.getPixels(pixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), pixels)))).getText();
		// The payload must be a JSON object with the single key zenitour_userid holding the id set
		// above.
		assertEquals("{\"zenitour_userid\":\"5a1b2c3d\"}", text);
	}

	@Test
	public void loadingShownWhenTheScreenClosesClosesWithIt() {
		// Uses its own controller rather than the shared field, because the test must drive this
		// screen's lifecycle through to destroy.
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		screen.get().showProgress();
		// Runs pending main-looper work so that a dialog shown by a posted task exists before
		// getLatestDialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// Moves the screen through pause, stop and destroy in order. The test never dismisses the
		// dialog, so only the screen's teardown can close it.
		screen.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	@Test
	public void singleChoiceHandsBackTheTappedItem() {
		final List<SimpleBean> list = CommonData.getFamilyTagList();
		// A one-element array lets the anonymous listener store its pick where the test can read
		// it.
		final SimpleBean[] chosen = new SimpleBean[1];
		SingleChoiceDialog<SimpleBean> dialog = new SingleChoiceDialog<>(activity, "选择与小孩关系", list, "name",
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, android.view.View v, int position, long id) {
						chosen[0] = list.get(position);
					}
				});
		dialog.show();
		dialog.findViewById(R.id.dialog_singlechoice_confirm).performClick(); // nothing chosen yet
		assertEquals(null, chosen[0]);
		ListView lv = (ListView) dialog.findViewById(R.id.dialog_singlechoice_lv);
		// getView builds row 2 straight from the adapter, shifted past any header rows, and clicks
		// it as a tap would. This means the ListView needs no laid-out children.
		lv.getAdapter().getView(lv.getHeaderViewsCount() + 2, null, lv).performClick();
		dialog.findViewById(R.id.dialog_singlechoice_confirm).performClick();
		// Item 2 of getFamilyTagList is expected to be named "爷爷".
		assertEquals("爷爷", chosen[0].name);
	}
}
