/*
 * Robolectric tests of 我的关注 (MyCollectActivity). The first test follows an institution from its
 * detail screen, finds it in the institutions tab, unfollows it from there, and then checks that
 * the list empties, the empty notice shows and its button opens MainActivity with type "1". The
 * second test follows an activity with a direct POST and checks the activities tab lists only that
 * activity. Each test registers and logs in a new account through Institutions.newUser, and @After
 * clears CommonData.user.
 */
package net.taldatec.wet.zenitour.institution;

import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static net.taldatec.wet.zenitour.institution.Institutions.names;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.explore.InstitutionDetailActivity;
import net.taldatec.wet.zenitour.ui.explore.InstitutionFragment;
import net.taldatec.wet.zenitour.ui.explore.MyActivityFragment;
import net.taldatec.wet.zenitour.ui.explore.MyInstitutionFragment;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.ui.me.MyCollectActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import stubs.server.Backend;

/** 关注机构后出现在"我的关注"的机构页, 关注的活动在活动页; 取消关注后列表空, 显示空提示 */
@RunWith(RobolectricTestRunner.class)
public class MyCollectTest {

	private static final Backend SERVER = TestSupport.SERVER;

	@After
	public void logout() {
		CommonData.user = null;
	}

	/** The list of a tab of 我的关注 (tab1 activities, tab2 institutions). */
	private static ListView tab(MyCollectActivity a, int tab, Class<? extends Fragment> page) {
		// Clicks the tab, then returns the listview of the first fragment of the given class in
		// the activity's fragment manager. It throws AssertionError naming the class when no such
		// fragment is there.
		a.findViewById(tab).performClick();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return (ListView) f.getView().findViewById(R.id.listview);
			}
		}
		throw new AssertionError("no page " + page.getSimpleName());
	}

	/** Taps a list row that opens a detail screen for a result; returns that screen, set up. */
	private static <T extends Activity> T open(Activity from, ListView lv, int row, Class<T> detail) {
		// The row is offset by the header count to match names(), which skips headers, so row 0 is
		// the first data row. The started-for-result Intent is checked by class and then used to
		// build the detail screen, so that screen gets the row's extras.
		lv.getAdapter().getView(lv.getHeaderViewsCount() + row, null, lv).performClick();
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(detail.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(detail, i).setup().get();
	}

	@Test
	public void followedInstitutionIsListedAndUnfollowingEmptiesTheList() throws Exception {
		Institutions.newUser();
		BaseActivity explore = Robolectric.buildActivity(BaseActivity.class).setup().get();
		InstitutionFragment page = new InstitutionFragment();
		explore.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
		explore.getSupportFragmentManager().executePendingTransactions();
		final ListView list = (ListView) page.getView().findViewById(R.id.listview);
		waitFor(() -> names(list).contains("彩虹美术学堂"));

		// indexOf gives the institution's position among data rows, which is the form open()
		// expects.
		final InstitutionDetailActivity detail = open(explore, list, names(list).indexOf("彩虹美术学堂"), InstitutionDetailActivity.class);
		final TextView follow = (TextView) detail.findViewById(R.id.collect);
		waitFor(() -> follow.getText().toString().equals("关注"));
		// The count is read once the button shows 关注, so the test works with any starting count
		// and only expects it to rise by one.
		final int followers = Integer.parseInt(((TextView) detail.findViewById(R.id.collect_num)).getText().toString());
		follow.performClick();
		waitFor(() -> ((TextView) detail.findViewById(R.id.collect_num)).getText().toString().equals("" + (followers + 1)));
		assertEquals("取消关注", follow.getText().toString());
		// The detail screen must report RESULT_OK after a follow.
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		MyCollectActivity mine = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		final ListView followed = tab(mine, R.id.tab2, MyInstitutionFragment.class);
		// A single row is expected because the account is new and follows only this institution.
		waitFor(() -> names(followed).equals(Collections.singletonList("彩虹美术学堂")));
		View empty = followed.findViewById(R.id.empty_content);
		assertEquals(View.GONE, empty.getVisibility());

		// 从我的关注打开机构, 取消关注, 回来列表刷新
		final InstitutionDetailActivity again = open(mine, followed, 0, InstitutionDetailActivity.class);
		final TextView unfollow = (TextView) again.findViewById(R.id.collect);
		waitFor(() -> unfollow.getText().toString().equals("取消关注"));
		unfollow.performClick();
		waitFor(() -> unfollow.getText().toString().equals("关注"));
		// Robolectric does not deliver a finished activity's result to its caller by itself.
		// receiveResult passes the detail screen's result code to 我的关注, which is what should
		// refresh its list.
		again.finish();
		shadowOf(mine).receiveResult(again.getIntent(), shadowOf(again).getResultCode(), null);
		// Both conditions share one poll because the list and the empty notice update together
		// after the refresh.
		waitFor(() -> names(followed).isEmpty() && empty.getVisibility() == View.VISIBLE);
		assertEquals("亲，你还没有关注任何机构！", ((TextView) followed.findViewById(R.id.empty_content_tv)).getText().toString());

		// "去看看" 回到首页的机构页
		followed.findViewById(R.id.dialog_btn).performClick();
		Intent home = shadowOf(mine).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Type "1" is the extra that MainTest shows opening Explore on its second page.
		assertEquals("1", home.getStringExtra("type"));
	}

	@Test
	public void followedActivityIsListedInTheActivitiesTab() throws Exception {
		Institutions.newUser();
		// Follows activity act-04 through the API, skipping the activity's own screen.
		TestSupport.post("/api/activity/front/attention/act-04");

		MyCollectActivity mine = Robolectric.buildActivity(MyCollectActivity.class).setup().get();
		final ListView followed = tab(mine, R.id.tab1, MyActivityFragment.class);
		// An exact list, so an extra or missing followed activity fails the test.
		waitFor(() -> names(followed).equals(Arrays.asList("儿童创意绘画")));
		assertEquals(View.GONE, followed.findViewById(R.id.empty_content).getVisibility());
	}
}
