/*
 * Exercises the explore page's activity tab end to end against the stub backend. showActivities
 * hosts ExploreFragment in a bare BaseActivity, switches to the activity tab and waits for rows.
 * open taps a row and builds ActivityDetailActivity from the intent the host recorded. enrol goes
 * from the detail page through EnrollDialog into ApplyPayActivity. Tests cover filtering,
 * following, the info tab, the guest login prompt, comments with replies, and enrolment for paid,
 * free and empty-deposit products. Login lives in CommonData.user and the IM SDK session, and
 * @After clears both.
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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.ActivityBean;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.explore.ActivityDetailActivity;
import net.taldatec.wet.zenitour.ui.explore.ActivityFilterDialog;
import net.taldatec.wet.zenitour.ui.explore.ActivityFragment;
import net.taldatec.wet.zenitour.ui.explore.ActivityInfoFragment;
import net.taldatec.wet.zenitour.ui.explore.ApplyPayActivity;
import net.taldatec.wet.zenitour.ui.explore.CommentActivity;
import net.taldatec.wet.zenitour.ui.explore.CommentFragment;
import net.taldatec.wet.zenitour.ui.explore.CommentImageActivity;
import net.taldatec.wet.zenitour.ui.explore.EnrollDialog;
import net.taldatec.wet.zenitour.ui.explore.ExploreFragment;
import net.taldatec.wet.zenitour.ui.me.LoginActivity;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.server.Backend;

/** 探索页的活动: 种子数据的列表和筛选, 打开活动, 关注和取消关注, 评论和回复, 报名和付款 */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

	private static final Backend SERVER = TestSupport.SERVER;

	private BaseActivity host;
	private ExploreFragment explore;
	private ListView list;

	/**
	 * Callback that ignores both outcomes. It serves the IM login and logout calls, whose results
	 * the tests do not check.
	 */
	private static final TIMCallBack NOTHING = new TIMCallBack() {
		@Override
		public void onError(int code, String desc) {
		}

		@Override
		public void onSuccess() {
		}
	};

	@After
	public void logout() {
		CommonData.user = null;
		// Some tests log in to the IM SDK, so logout also ends that session.
		TIMManager.getInstance().logout(NOTHING);
	}

	/** 首页的探索tab, 切到"活动"页, 等列表加载 */
	private void showActivities() throws Exception {
		host = Robolectric.buildActivity(BaseActivity.class).setup().get();
		explore = new ExploreFragment();
		// The transaction is committed and then executed at once, so the fragment's view exists
		// before its tab is clicked.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, explore).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		explore.getView().findViewById(R.id.tab1).performClick();
		// Runs pending main-thread work so the activity tab's child fragment is attached before it
		// is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// ActivityFragment is found by type among explore's child fragments, not by index.
		list = (ListView) fragment(explore.getChildFragmentManager().getFragments(), ActivityFragment.class).getView().findViewById(R.id.listview);
		waitFor(() -> rows().getCount() > 0);
	}

	/**
	 * Returns the first fragment that is an instance of cls. If none is, the test fails instead of
	 * getting null.
	 */
	private static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> cls) {
		for (Fragment f : fragments) {
			if (cls.isInstance(f)) {
				return cls.cast(f);
			}
		}
		throw new AssertionError("no " + cls.getSimpleName());
	}

	private BaseAdapter rows() {
		// The list's adapter is cast to HeaderViewListAdapter, which wraps the row adapter.
		// Unwrapping it gives positions that count only activity rows, with no headers or footers.
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Finds a row by its name label, getting each view afresh from the adapter. If no row matches,
	 * the test fails with the missing name.
	 */
	private View row(String name) {
		for (int i = 0; i < rows().getCount(); i++) {
			View v = rows().getView(i, null, list);
			if (name.equals(((TextView) v.findViewById(R.id.name)).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 点列表里的活动, 打开详情页 */
	private ActivityDetailActivity open(String name) throws Exception {
		row(name).performClick();
		// The row click only records a started activity, so the test builds the detail page itself
		// from the recorded intent.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		final ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class, intent).setup().get();
		// The detail page counts as loaded once its follower count is filled and it has not closed
		// itself.
		waitFor(() -> !text(detail, R.id.collect_num).isEmpty() && !detail.isFinishing());
		return detail;
	}

	@Test
	public void listShowsTheSeedsActivitiesAndAFilterNarrowsIt() throws Exception {
		showActivities();
		assertEquals(20, rows().getCount()); // 22个活动, 每页20个
		assertEquals("小海豚游泳馆", ((TextView) row("亲子游泳体验课").findViewById(R.id.label)).getText().toString());

		explore.getView().findViewById(R.id.titlelayout_func_btn).performClick();
		// The title button opens the filter dialog, which is then the latest dialog.
		final ActivityFilterDialog filter = (ActivityFilterDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> ((GridView) filter.findViewById(R.id.filter_type_gv)).getAdapter().getCount() == 6);
		ActivityFilterDialogTest.cell(filter, R.id.filter_type_gv, "体育").performClick();
		// Lets the work started by the type click run before confirm is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		filter.findViewById(R.id.confirm).performClick();

		// The seed has six activities of the chosen type. Each row's age label starts with the
		// type name.
		waitFor(() -> rows().getCount() == 6);
		for (int i = 0; i < 6; i++) {
			String age = ((TextView) rows().getView(i, null, list).findViewById(R.id.age)).getText().toString();
			assertTrue(age, age.startsWith("体育"));
		}
	}

	@Test
	public void anActivityIsOpenedFollowedAndUnfollowed() throws Exception {
		// Following needs a logged-in user; the guest case is covered separately.
		TestSupport.seed("13900000000");
		showActivities();
		final ActivityDetailActivity detail = open("亲子游泳体验课");
		assertEquals("亲子游泳体验课", text(detail, R.id.name));
		// The follower count is read from the screen, so the test does not depend on the seeded
		// number.
		final int followers = Integer.parseInt(text(detail, R.id.collect_num));
		assertEquals("关注", text(detail, R.id.collect));

		detail.findViewById(R.id.collect).performClick();
		// Following raises the count by one once the server answers. The button then reads 取消关注
		// and the page's result becomes RESULT_OK.
		waitFor(() -> String.valueOf(followers + 1).equals(text(detail, R.id.collect_num)));
		assertEquals("取消关注", text(detail, R.id.collect));
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

		// A second tap unfollows and brings the count back to its starting value.
		detail.findViewById(R.id.collect).performClick();
		waitFor(() -> String.valueOf(followers).equals(text(detail, R.id.collect_num)));
		assertEquals("关注", text(detail, R.id.collect));
	}

	@Test
	public void theInfoTabShowsProductsAndTheLatestCommentPhotosWithAMoreTile() throws Exception {
		showActivities();
		ActivityDetailActivity detail = open("亲子游泳体验课");
		final View info = fragment(detail.getSupportFragmentManager().getFragments(), ActivityInfoFragment.class).getView();
		ListView products = (ListView) info.findViewById(R.id.product_lv);
		// The swim activity has two seeded products, and the one at index 1 is the ten-lesson
		// package.
		assertEquals(2, products.getAdapter().getCount());
		assertEquals("十次课套餐", ((TextView) products.getAdapter().getView(1, null, products).findViewById(R.id.name)).getText().toString());

		// 最新的3张评论照片和"更多"格, 点"更多"看评论图集
		waitFor(() -> info.findViewById(R.id.gridview_ll).getVisibility() == View.VISIBLE);
		GridView photos = (GridView) info.findViewById(R.id.gridview);
		// The grid holds three photos plus the more tile, giving 4. Position 3 is the more tile,
		// and it opens the gallery for act-01.
		assertEquals(4, photos.getAdapter().getCount());
		photos.performItemClick(null, 3, 3);
		Intent more = shadowOf(detail).getNextStartedActivity();
		assertEquals(CommentImageActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("act-01", more.getStringExtra("id"));
	}

	@Test
	public void aGuestTappingFollowIsAskedToLogIn() throws Exception {
		// No seed call happens here, so the detail page is used as a guest.
		showActivities();
		ActivityDetailActivity detail = open("亲子游泳体验课");
		String followers = text(detail, R.id.collect_num);
		detail.findViewById(R.id.collect).performClick();
		// The follow tap shows a login prompt instead of changing anything. Its right button
		// starts LoginActivity for a result with getResult set, and the follower count stays as it
		// was.
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("亲，登录后才能使用该功能！", ((TextView) ask.findViewById(R.id.dialog_title_tv)).getText().toString());
		ask.findViewById(R.id.dialog_right_btn).performClick();
		Intent login = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("getResult", false));
		assertEquals(followers, text(detail, R.id.collect_num));
	}

	@Test
	public void aCommentWrittenOnTheActivityIsListedWithItsPhotoAndAnswered() throws Exception {
		TestSupport.seed("13900000000");
		showActivities();
		final ActivityDetailActivity detail = open("森林探险营");
		// The comment button starts CommentActivity for a result. CommentTest.write fills in and
		// submits that page. The RESULT_OK is then handed back to the detail page, after which its
		// comment list holds the new comment.
		detail.findViewById(R.id.comment).performClick();
		ShadowActivity.IntentForResult write = shadowOf(detail).getNextStartedActivityForResult();
		CommentTest.write(Robolectric.buildActivity(CommentActivity.class, write.intent).setup().get(), "教练很耐心");
		shadowOf(detail).receiveResult(write.intent, Activity.RESULT_OK, null);

		final ListView lv = (ListView) fragment(detail.getSupportFragmentManager().getFragments(), CommentFragment.class).getView().findViewById(R.id.listview);
		// The comment list also uses a HeaderViewListAdapter and is unwrapped the same way as the
		// activity list.
		final BaseAdapter rows = (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		waitFor(() -> rows.getCount() == 1);
		View row = rows.getView(0, null, lv);
		assertEquals("教练很耐心", ((TextView) row.findViewById(R.id.content)).getText().toString());
		assertEquals("演示用户", ((TextView) row.findViewById(R.id.username)).getText().toString());
		// The "3.0分" label comes from the three stars that write picked.
		assertEquals("3.0分", ((TextView) row.findViewById(R.id.score)).getText().toString());
		assertEquals(1, ((GridView) row.findViewById(R.id.gridview)).getAdapter().getCount());

		// 回复这条评论
		row.findViewById(R.id.reply).performClick();
		Dialog reply = ShadowDialog.getLatestDialog();
		((EditText) reply.findViewById(R.id.content)).setText("谢谢支持");
		reply.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		// The comment row is rebuilt on every poll. Its nested reply list is read from a fresh
		// view until it shows the reply.
		waitFor(() -> {
			ListView answers = (ListView) rows.getView(0, null, lv).findViewById(R.id.listview);
			return answers.getAdapter().getCount() == 1
					&& "谢谢支持".equals(((TextView) answers.getAdapter().getView(0, null, answers).findViewById(R.id.content)).getText().toString());
		});
	}

	/** 当前用户的订单, 最新的在前 */
	private static JSONArray orders() throws Exception {
		// Only the first page of up to 50 orders is read. The tests take index 0 as the newest.
		return TestSupport.post("/api/order/front/select", "pageSize", 50, "pageNo", 1).getJSONObject("result").getJSONArray("list");
	}

	/** 详情页点"立即报名", 在报名弹窗里选商品, 确定后进入在线报名页 */
	private static ApplyPayActivity enrol(ActivityDetailActivity detail, String product) throws Exception {
		// performClick would also fire on a view that is not shown, so the test first asserts the
		// enrol button is on screen.
		assertTrue(TestSupport.onScreen(detail.findViewById(R.id.confirm)));
		detail.findViewById(R.id.confirm).performClick();
		// The dialog appears after an asynchronous step, so the test waits until the latest dialog
		// is an EnrollDialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof EnrollDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.dialog_lv);
		// Taps every row whose name matches the product. If none matches, the dialog keeps its
		// default selection.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (product.equals(((TextView) v.findViewById(R.id.name)).getText().toString())) {
				v.findViewById(R.id.item_main).performClick();
			}
		}
		d.findViewById(R.id.confirm).performClick();
		// Confirm starts ApplyPayActivity without asking for a result. The contact fields are
		// filled here so callers can submit straight away.
		Intent intent = shadowOf(detail).getNextStartedActivity();
		ApplyPayActivity pay = Robolectric.buildActivity(ApplyPayActivity.class, intent).setup().get();
		((EditText) pay.findViewById(R.id.username)).setText("演示用户");
		((EditText) pay.findViewById(R.id.phone)).setText("13900000000");
		return pay;
	}

	@Test
	public void enrollingAPaidProductSavesAnOrderThatStaysUnpaid() throws Exception {
		TestSupport.seed("13900000000");
		// The order count is taken before enrolling, so the later check of +1 holds whatever
		// orders the seed already has.
		int before = orders().length();
		showActivities();
		ApplyPayActivity pay = enrol(open("亲子游泳体验课"), "十次课套餐");
		assertEquals("十次课套餐", text(pay, R.id.name));
		assertEquals("¥200.00", text(pay, R.id.totalmoney));

		pay.findViewById(R.id.confirm).performClick(); // 默认支付宝
		// The stub payment ends in a user cancel, shown as a toast. The order is still saved, as
		// the checks after it show.
		waitFor(() -> "用户中途取消".equals(ShadowToast.getTextOfLatestToast()));
		JSONArray orders = orders();
		assertEquals(before + 1, orders.length());
		JSONObject order = orders.getJSONObject(0);
		assertEquals("prod-02", order.getJSONObject("product").getString("_id"));
		assertEquals(1, order.getInt("payType"));
		assertEquals(1, order.getInt("status")); // 待付款
		assertFalse(pay.isFinishing());
	}

	@Test
	public void aLaterBuyerIsInTheProductsGroupAndSeesItInMessages() throws Exception {
		// Each pass logs in a new user, saves a child through the server, and enrols in the free
		// product. The success dialog is dismissed at the end of each pass, so the first pass's
		// dialog cannot satisfy the second pass's isShowing wait.
		for (String name : new String[]{"小明", "小兰"}) { // the first buyer makes the group if nobody has yet
			TestSupport.login(TestSupport.newUser(name));
			TestSupport.post("/api/child/front/save", "name", "小红", "gender", "1", "birthday", "2021-06-01", "familyTag", "2");
			showActivities();
			ApplyPayActivity pay = enrol(open("亲子游泳体验课"), "体验课（免费）");
			pay.findViewById(R.id.confirm).performClick();
			waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog && ShadowDialog.getLatestDialog().isShowing());
			ShadowDialog.getLatestDialog().dismiss();
		}
		// The messages are those of the user logged in last. They hold one conversation, named
		// after the product.
		ListView messages = TestSupport.messages();
		waitFor(() -> messages.getCount() == 1);
		assertEquals("体验课（免费）", ((TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void enrollingAFreeProductNeedsNoPaymentAndCompletes() throws Exception {
		TestSupport.seed("13900000000");
		TIMManager.getInstance().login(CommonData.user._id, CommonData.user.token, NOTHING); // 入群要先登录IM
		showActivities();
		ApplyPayActivity pay = enrol(open("亲子游泳体验课"), "体验课（免费）");
		// For the free product the payment section is hidden.
		assertEquals(View.GONE, pay.findViewById(R.id.pay_ll).getVisibility());

		pay.findViewById(R.id.confirm).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("亲，恭喜你报名成功！", ((TextView) done.findViewById(R.id.dialog_title_tv)).getText().toString());
		JSONObject order = orders().getJSONObject(0);
		assertEquals("prod-01", order.getJSONObject("product").getString("_id"));
		assertEquals(0, order.getInt("payType"));
		assertEquals(2, order.getInt("status"));
	}

	@Test
	public void aProductWithAnEmptyDepositIsEnrolledWithoutPayment() throws Exception {
		TestSupport.seed("13900000000");
		TIMManager.getInstance().login(CommonData.user._id, CommonData.user.token, NOTHING);
		showActivities();
		// The intent given to ApplyPayActivity is reused. Its product is read back with
		// earnestCost blanked, and a second pay page is built from it.
		Intent intent = enrol(open("亲子游泳体验课"), "体验课（免费）").getIntent();
		ActivityBean.ProductBean product = (ActivityBean.ProductBean) intent.getSerializableExtra("productBean");
		product.earnestCost = ""; // 定金为空: 不用付款
		ApplyPayActivity pay = Robolectric.buildActivity(ApplyPayActivity.class, intent.putExtra("productBean", product)).setup().get();
		assertEquals(View.GONE, pay.findViewById(R.id.pay_ll).getVisibility());
		((EditText) pay.findViewById(R.id.username)).setText("演示用户");
		((EditText) pay.findViewById(R.id.phone)).setText("13900000000");

		pay.findViewById(R.id.confirm).performClick();
		// An empty deposit must be treated like a free product, so no toast asks for a payment
		// method.
		assertFalse("请选择付款方式".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
		assertEquals("亲，恭喜你报名成功！", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title_tv)).getText().toString());
	}
}
