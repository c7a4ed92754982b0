/*
 * Covers writing a comment and seeing its photo. write fills CommentActivity with a 3-star score,
 * text and one generated photo handed back from the image picker, then submits. The test reads the
 * comment back from the stub server and opens the comment gallery to check the preview. write is
 * static and is also called from ExploreTest, so it asserts only what holds on any fresh comment
 * page. The @After hook clears CommonData.user, which is static and would otherwise carry a login
 * into the next test.
 */
package net.taldatec.wet.zenitour.explore;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.Comment;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.explore.CommentActivity;
import net.taldatec.wet.zenitour.ui.explore.CommentImageActivity;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import stubs.server.Backend;

/** 写评论(星级, 文字, 照片), 评论图集里看到照片 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {

	private static final Backend SERVER = TestSupport.SERVER;

	/** 种子数据里还没有评论的活动 */
	private static final String ACTIVITY = "act-22";

	@After
	public void logout() {
		CommonData.user = null;
	}

	/**
	 * Writes a 40x30 solid red JPEG into the app cache and returns its path, so the picker result
	 * points at a real file. Every call overwrites the same kid.jpg.
	 */
	private static String photo() throws Exception {
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kid.jpg");
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getPath();
	}

	/** 在评论页选3星, 写上文字, 从图片选择里加一张照片, 点"确定" */
	static void write(CommentActivity a, String text) throws Exception {
		// A raw ACTION_DOWN touch is dispatched on the third star. The two assertions then check
		// that the score stops at the touched star: star 3 is checked and star 4 is not.
		a.findViewById(R.id.score_3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(((CheckBox) a.findViewById(R.id.score_3)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.score_4)).isChecked());
		((EditText) a.findViewById(R.id.content)).setText(text);

		// 只有"添加"格: 点它打开图片选择
		GridView grid = (GridView) a.findViewById(R.id.gridview);
		// With no photo yet, only the add tile is present. After one photo is picked, the grid
		// holds the photo plus the add tile, which gives the count of 2 checked below.
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(9, pick.getIntExtra("max_select_count", 0));
		ArrayList<String> picked = new ArrayList<>();
		picked.add(photo());
		// Hands back a result as MultiImageSelectorActivity would, with the picked path under
		// "select_result".
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
		assertEquals(2, grid.getAdapter().getCount());

		a.findViewById(R.id.titlelayout_func_btn).performClick();
		// Submitting goes through the server and the page finishes only after the answer arrives,
		// so the test waits before reading the result code and toast.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentWithStarsAndPhotoIsPostedAndShownInTheCommentPhotos() throws Exception {
		TestSupport.seed("13900000000");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class).putExtra("id", ACTIVITY).putExtra("type", 1);
		write(Robolectric.buildActivity(CommentActivity.class, intent).setup().get(), "孩子玩得很开心");

		// 评论列表里: 3星, 一张上传后的照片
		List<Comment> comments = HttpTool.getReponseBeanList(TestSupport.post("/api/activity/front/select/comment", "activityId", ACTIVITY), Comment.class);
		// act-22 has no comments in the seed, so exactly one comment is expected.
		assertEquals(1, comments.size());
		assertEquals(3, (int) comments.get(0).score);
		assertEquals(1, comments.get(0).picture.size());

		// 评论图集: 这张照片, 点开看到评论内容和作者
		intent = new Intent(RuntimeEnvironment.getApplication(), CommentImageActivity.class).putExtra("id", ACTIVITY).putExtra("type", 1);
		CommentImageActivity images = Robolectric.buildActivity(CommentImageActivity.class, intent).setup().get();
		final GridView imageGrid = (GridView) images.findViewById(R.id.gridview);
		// The gallery loads its photos asynchronously; the test waits for the single uploaded
		// photo.
		waitFor(() -> imageGrid.getAdapter().getCount() == 1);
		imageGrid.getAdapter().getView(0, null, imageGrid).performClick();
		Dialog preview = ShadowDialog.getLatestDialog();
		// Runs pending main-thread work so the preview dialog is filled before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("孩子玩得很开心", ((TextView) preview.findViewById(R.id.title)).getText().toString());
		// startsWith is used because the author label carries more text after the name.
		assertTrue(((TextView) preview.findViewById(R.id.username)).getText().toString().startsWith("by 演示用户"));
	}
}
