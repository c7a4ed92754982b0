/*
 * Drives the institution detail screen under Robolectric against the stub backend, using the
 * seeded institution inst-haitun. The tests cover the info page's review-photo grid and its More
 * tile, the activities tab, replying to a review, and the online-consultation button for a guest
 * and for a logged-in user. open fetches the institution over HTTP and hands it to the activity as
 * an extra. page then polls the fragment manager until a fragment of the requested type has a
 * view. The After hook clears the logged-in user so a login in one test does not carry into the
 * next.
 */
package net.taldatec.wet.zenitour.institution;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.Institution;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.explore.ActivityFragment;
import net.taldatec.wet.zenitour.ui.explore.CommentFragment;
import net.taldatec.wet.zenitour.ui.explore.CommentImageActivity;
import net.taldatec.wet.zenitour.ui.explore.InstitutionDetailActivity;
import net.taldatec.wet.zenitour.ui.explore.InstitutionInfoFragment;
import net.taldatec.wet.zenitour.util.net.HttpTool;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

import stubs.server.Backend;

/** 机构详情: 简介页的点评照片和"更多", 本机构的活动, 回复机构点评, 在线咨询找机构管理员, 游客先登录 */
@RunWith(RobolectricTestRunner.class)
public class InstitutionDetailTest {

	private static final Backend SERVER = TestSupport.SERVER;

	@After
	public void logout() {
		CommonData.user = null;
	}

	private static InstitutionDetailActivity open(String id) throws Exception {
		// The bean comes from the backend's selectsingle endpoint and is parsed by HttpTool, so
		// the activity gets the same data the app would pass in.
		Institution i = HttpTool.getReponseBean(TestSupport.post("/api/institution/front/selectsingle/" + id), Institution.class);
		return Robolectric.buildActivity(InstitutionDetailActivity.class, new Intent().putExtra("institution", i)).setup().get();
	}

	private static View page(InstitutionDetailActivity a, Class<? extends Fragment> type) throws Exception {
		final View[] view = new View[1];
		// Fragments attach asynchronously, so the lookup repeats inside waitFor; the one-element
		// array carries the view out of the lambda, and if several fragments match, the last one
		// wins.
		waitFor(() -> {
			for (Fragment f : a.getSupportFragmentManager().getFragments()) {
				if (type.isInstance(f)) view[0] = f.getView();
			}
			return view[0] != null;
		});
		return view[0];
	}

	@Test
	public void infoShowsThreeReviewPhotosAndTheMoreTileOpensThemAll() throws Exception {
		InstitutionDetailActivity a = open("inst-haitun");
		View info = page(a, InstitutionInfoFragment.class);
		final GridView photos = (GridView) info.findViewById(R.id.gridview);
		waitFor(() -> photos.getAdapter().getCount() == 4);
		assertEquals(View.VISIBLE, info.findViewById(R.id.gridview_ll).getVisibility());
		assertEquals("0755-26000001", ((TextView) info.findViewById(R.id.phone)).getText().toString());

		// Position 3 is the fourth grid item, which the test treats as the More tile that follows
		// the three photos.
		photos.performItemClick(null, 3, 0);
		Intent all = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentImageActivity.class.getName(), all.getComponent().getClassName());
		assertEquals("inst-haitun", all.getStringExtra("id"));
		// getIntExtra returns the default 0 when the extra is missing, so an intent without a type
		// fails here instead of passing.
		assertEquals(2, all.getIntExtra("type", 0));
	}

	@Test
	public void activitiesTabListsOnlyThisInstitutionsActivities() throws Exception {
		InstitutionDetailActivity a = open("inst-haitun");
		a.findViewById(R.id.tab2).performClick();
		final ListView activities = (ListView) page(a, ActivityFragment.class).findViewById(R.id.listview);
		// The size wait plus the set comparison requires exactly these six distinct titles, in any
		// order.
		waitFor(() -> Institutions.names(activities).size() == 6);
		assertEquals(new HashSet<>(Arrays.asList("亲子游泳体验课", "暑期游泳集训营", "周末水上安全课", "自由泳进阶", "蝶泳专项", "户外露营")), new HashSet<>(Institutions.names(activities)));
	}

	@Test
	public void replyToAReviewIsSavedWithIt() throws Exception {
		// Replying needs a logged-in user, so one is created before the screen opens.
		Institutions.newUser();
		InstitutionDetailActivity a = open("inst-haitun");
		a.findViewById(R.id.tab3).performClick();
		final ListView reviews = (ListView) page(a, CommentFragment.class).findViewById(R.id.listview);
		waitFor(() -> reviews.getAdapter().getCount() > 2);
		int row = -1;
		// Only adapter positions between the header and footer views are data rows; the loop
		// clicks reply on the first review reading 环境干净 and then stops.
		for (int i = reviews.getHeaderViewsCount(); i < reviews.getAdapter().getCount() - reviews.getFooterViewsCount() && row < 0; i++) {
			View v = reviews.getAdapter().getView(i, null, reviews);
			if (((TextView) v.findViewById(R.id.content)).getText().toString().equals("环境干净")) {
				row = i;
				v.findViewById(R.id.reply).performClick();
			}
		}
		assertTrue(row >= 0);
		// The reply button opens a dialog, which is the most recent dialog shown.
		android.app.Dialog reply = ShadowDialog.getLatestDialog();
		((EditText) reply.findViewById(R.id.content)).setText("欢迎再来");
		reply.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));

		// The reply is checked through the backend rather than the screen, and it must be the last
		// entry in that review's answer array.
		JSONArray list = TestSupport.post("/api/institution/front/select/comment", "institutionId", "inst-haitun").getJSONObject("result").getJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString("content").equals("环境干净")) {
				JSONArray answers = list.getJSONObject(i).getJSONArray("answer");
				assertEquals("欢迎再来", answers.getJSONObject(answers.length() - 1).getString("content"));
				return;
			}
		}
		throw new AssertionError("review gone");
	}

	@Test
	public void guestIsAskedToLogInAndAUserChatsWithTheManager() throws Exception {
		InstitutionDetailActivity a = open("inst-haitun");
		assertTrue(TestSupport.onScreen(a.findViewById(R.id.chat)));
		a.findViewById(R.id.chat).performClick();
		// With no user logged in, the chat button shows a login prompt dialog instead of starting
		// a chat.
		assertEquals("亲，登录后才能使用该功能！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title_tv)).getText().toString());

		Institutions.newUser();
		a.findViewById(R.id.chat).performClick();
		// After login, the same button starts a chat addressed to the institution's manager id,
		// titled 在线咨询.
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals("mgr-haitun", chat.getStringExtra("identify"));
		assertEquals("在线咨询", chat.getStringExtra("title"));
	}
}
