/*
 * Robolectric tests of MainActivity covering the bottom bar for guests and logged-in users,
 * reopening on a chosen Explore page, the "+" menu, the Me tab's rows, avatar upload, logout, and
 * the badges for new albums, unread messages and friend requests. bar() looks up views under the
 * parent of main_bars because the tab fragments reuse the same id names. shown() flushes pending
 * transactions and returns the visible fragment. menu() and startedFromMenu() open the "+" dialog
 * and return the Intent an item starts. Accounts are set up with TestSupport helpers and backend
 * POSTs, and @After clears CommonData.user so no login carries into the next test.
 */
package net.taldatec.wet.zenitour.main;

import static net.taldatec.wet.zenitour.TestSupport.avatarCrop;
import static net.taldatec.wet.zenitour.TestSupport.login;
import static net.taldatec.wet.zenitour.TestSupport.newUser;
import static net.taldatec.wet.zenitour.TestSupport.post;
import static net.taldatec.wet.zenitour.TestSupport.seed;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMAddFriendRequest;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.qcloud.timchat.ui.ConversationFragment;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.Space;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.explore.ExploreFragment;
import net.taldatec.wet.zenitour.ui.im.AddFrendsActivity;
import net.taldatec.wet.zenitour.ui.im.ContactListActivity;
import net.taldatec.wet.zenitour.ui.im.signin.MySignListActivity;
import net.taldatec.wet.zenitour.ui.main.ActionDialog;
import net.taldatec.wet.zenitour.ui.main.MainActivity;
import net.taldatec.wet.zenitour.ui.me.FamilyActivity;
import net.taldatec.wet.zenitour.ui.me.LoginActivity;
import net.taldatec.wet.zenitour.ui.me.MeFragment;
import net.taldatec.wet.zenitour.ui.me.MyCollectActivity;
import net.taldatec.wet.zenitour.ui.me.MyOrderActivity;
import net.taldatec.wet.zenitour.ui.me.SettingActivity;
import net.taldatec.wet.zenitour.ui.me.UserInfoActivity;
import net.taldatec.wet.zenitour.ui.publish.MyPublishActivity;
import net.taldatec.wet.zenitour.ui.publish.PublishActivity;
import net.taldatec.wet.zenitour.ui.space.SpaceFragment;
import net.taldatec.wet.zenitour.util.SharedPreferencesHelper;
import net.taldatec.wet.zenitour.view.dialog.CommonDialog;
import net.taldatec.wet.zenitour.view.dialog.QRCodeDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private static final Backend SERVER = TestSupport.SERVER;

	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void guestStartsOnExploreAndLogsInForSpaceMeMessagesAndPlus() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shown(main) instanceof ExploreFragment);
		// the list comes, and no "请先登录" for a guest
		ListView list = (ListView) shown(main).getView().findViewById(R.id.listview);
		// Waits until the list has at least one data row beyond its headers and footers.
		waitFor(() -> list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
		// No toast after loading means a guest gets no 请先登录 prompt.
		assertNull(ShadowToast.getTextOfLatestToast());
		Intent toLogin = null;
		// For each of tabs 2, 4, 5 and 6, a guest gets the login CommonDialog while tab1 stays
		// checked and Explore stays shown. Its right button starts LoginActivity, and the last
		// such Intent is kept to build the login screen below.
		for (int tab : new int[]{R.id.tab2, R.id.tab4, R.id.tab5, R.id.tab6}) {
			bar(main, tab).performClick();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog instanceof CommonDialog && dialog.isShowing());
			assertEquals("亲，登录后才能使用该功能！", text(dialog.findViewById(R.id.dialog_title_tv)));
			assertTrue(((RadioButton) bar(main, R.id.tab1)).isChecked());
			assertTrue(shown(main) instanceof ExploreFragment);
			dialog.findViewById(R.id.dialog_right_btn).performClick();
			toLogin = shadowOf(main).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		}

		// logged in, on a new home screen
		User user = newUser("小明");
		// Cleared so that the login screen below is what logs the user in.
		CommonData.user = null;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((TextView) login.findViewById(R.id.login_phone)).setText(user.mobile);
		((TextView) login.findViewById(R.id.login_pwd)).setText("123456");
		login.findViewById(R.id.login_login).performClick();
		waitFor(login::isFinishing);
		// Logging in finishes the old home screen, and the new one is built from the Intent the
		// login screen started.
		assertTrue(main.isFinishing());
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		// Once logged in, each tab shows its own fragment instead of the login dialog.
		bar(main, R.id.tab2).performClick();
		assertTrue(shown(main) instanceof SpaceFragment);
		bar(main, R.id.tab4).performClick();
		assertTrue(shown(main) instanceof MeFragment);
		bar(main, R.id.tab5).performClick();
		assertTrue(shown(main) instanceof ConversationFragment);
		bar(main, R.id.tab1).performClick();
		assertTrue(shown(main) instanceof ExploreFragment);
	}

	@Test
	public void openedAgainItShowsTheExplorePageAsked() throws Exception {
		login(newUser("小明"));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Switches to the Me tab first, so coming back to Explore shows the new Intent took
		// effect.
		bar(main, R.id.tab4).performClick();
		// "去看看" of followed institutions, then of followed activities
		controller.newIntent(new Intent(main, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("type", "1"));
		assertTrue(shown(main) instanceof ExploreFragment);
		assertEquals(1, ((ViewPager) shown(main).getView().findViewById(R.id.viewpager)).getCurrentItem());
		bar(main, R.id.tab4).performClick();
		controller.newIntent(new Intent(main, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		assertTrue(shown(main) instanceof ExploreFragment);
		assertEquals(0, ((ViewPager) shown(main).getView().findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void plusMenuOpensPublishFamilyFriendAndSignIn() throws Exception {
		login(newUser("小明"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(FamilyActivity.class.getName(), startedFromMenu(main, R.id.action_invited).getComponent().getClassName());
		assertEquals(AddFrendsActivity.class.getName(), startedFromMenu(main, R.id.action_friend).getComponent().getClassName());
		// no draft: a new album
		Intent publish = startedFromMenu(main, R.id.action_publish);
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertTrue(publish.getBooleanExtra("isEdit", false));
		assertNull(publish.getSerializableExtra("space"));
		// a draft is opened again
		String draft = post("/api/photoalbum/front/save", "title", "周末草稿").getJSONObject("result").getString("_id");
		assertEquals(draft, ((Space) startedFromMenu(main, R.id.action_publish).getSerializableExtra("space"))._id);
		// a parent shows the QR code for signing in
		menu(main).findViewById(R.id.action_signin).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof QRCodeDialog);

		// an institution's staff gets the sign-in list, and no family
		login(seed("13800000000"));
		assertEquals(MySignListActivity.class.getName(), startedFromMenu(main, R.id.action_signin).getComponent().getClassName());
		menu(main).findViewById(R.id.action_invited).performClick();
		assertEquals("机构账号没有邀请家人权限", ShadowToast.getTextOfLatestToast());
		// No screen is started: the family invite is refused with the toast above.
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void meTabShowsTheUserAndItsRowsOpenTheirScreens() throws Exception {
		User user = login(newUser("小明妈妈"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		bar(main, R.id.tab4).performClick();
		View me = shown(main).getView();
		assertEquals("小明妈妈", text(me.findViewById(R.id.nickname)));
		assertEquals(user.mobile, text(me.findViewById(R.id.phone)));
		// Pairs of a Me-tab view id and the screen its click must start. getNextStartedActivity
		// consumes each Intent, so each row is checked against its own click only.
		Object[][] rows = {{R.id.account_userinfo, UserInfoActivity.class}, {R.id.me_mypublish, MyPublishActivity.class},
				{R.id.me_setting, SettingActivity.class}, {R.id.me_family, FamilyActivity.class}, {R.id.me_mycollect, MyCollectActivity.class},
				{R.id.me_sign, MySignListActivity.class}, {R.id.me_myorder, MyOrderActivity.class}, {R.id.account_contactlist, ContactListActivity.class}};
		for (Object[] row : rows) {
			me.findViewById((Integer) row[0]).performClick();
			assertEquals(((Class<?>) row[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The settings screen is built on its own to check its title and that the back button
		// finishes it.
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("设置", text(setting.findViewById(R.id.titlelayout_title_tv)));
		setting.findViewById(R.id.titlelayout_left_btn).performClick();
		assertTrue(setting.isFinishing());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes as the phone does; the Me tab alone, so no other image is loading
	public void avatarFromTheAlbumIsCroppedUploadedAndKept() throws Exception {
		login(newUser("小明"));
		MeFragment me = new MeFragment();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// avatarCrop returns the crop Intent the Me tab started for the picked image. Its action
		// and data must be the crop action and that image.
		Intent crop = avatarCrop(me, picked);
		Activity main = me.getActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// A 360x360 bitmap filled with one colour is returned as the crop's "data" extra.
		Bitmap cropped = Bitmap.createBitmap(360, 360, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xff29a1f7);
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// The upload is done once CommonData.user.headPic is non-empty, and it must match the
		// headPic the server now returns.
		waitFor(() -> CommonData.user.headPic != null && !CommonData.user.headPic.isEmpty());
		assertEquals(CommonData.user.headPic, post("/api/user/front/selectsingle").getJSONObject("result").getString("headPic"));
		// the tab shows the uploaded photo at the avatar's size
		ImageView avatar = (ImageView) me.getView().findViewById(R.id.user_headimg);
		// The corner pixel matching the fill colour shows the uploaded image is displayed. The
		// width check makes sure it was not decoded smaller than the avatar view.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(0, 0) == 0xff29a1f7);
		assertTrue(((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() >= avatar.getLayoutParams().width);
	}

	@Test
	public void logOutLeavesImClearsThePasswordAndOpensLogin() throws Exception {
		User user = login(newUser("小明"));
		// A stored password lets the test see logout reset it to "".
		new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).putValue("pwd", "123456");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		bar(main, R.id.tab4).performClick();
		shown(main).getView().findViewById(R.id.logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("亲，确认退出登录吗？", text(confirm.findViewById(R.id.dialog_title_tv)));
		confirm.findViewById(R.id.dialog_right_btn).performClick();
		waitFor(main::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertNull(CommonData.user);
		assertEquals("", new SharedPreferencesHelper(RuntimeEnvironment.getApplication()).getValue("pwd"));
		// After logout, the IM SDK's logged-in user is no longer this user.
		assertFalse(user._id.equals(TIMManager.getInstance().getLoginUser()));
	}

	@Test
	public void newAlbumBadgeComesFromTheServerAndGoesWhenSpaceIsOpened() throws Exception {
		// b publishes an album to the family a was invited into
		User a = newUser("小明爸爸");
		User b = newUser("小明妈妈");
		// b adds a child, starts a family, invites a into it, then saves an album with one entry
		// and publishes it to the family group.
		post("/api/child/front/save", "name", "小明", "gender", "0", "birthday", "2020-05-01", "familyTag", "2");
		String code = post("/api/family/front/init").getJSONObject("result").getString("familyCode");
		post("/api/family/front/invite", "familyCode", code, "familyTag", "1", "userId", a._id);
		String album = post("/api/photoalbum/front/save", "title", "游泳课").getJSONObject("result").getString("_id");
		post("/api/imagetext/front/save", "photoAlbumId", album, "text", "第一次下水");
		post("/api/photoalbum/front/public", "photoAlbumId", album, "groupId", "[\"family\"]");

		login(a);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Logged in as a, the new-album badge must appear from the server's data and disappear
		// once the Space tab is opened.
		waitFor(() -> bar(main, R.id.newspace_num).getVisibility() == View.VISIBLE);
		bar(main, R.id.tab2).performClick();
		waitFor(() -> bar(main, R.id.newspace_num).getVisibility() == View.GONE);
	}

	@Test
	public void messageBadgeFollowsTheUnreadConversations() throws Exception {
		User a = newUser("小明");
		User b = login(newUser("小兰"));
		TIMMessage message = new TIMMessage();
		TIMTextElem elem = new TIMTextElem();
		elem.setText("周六一起去科技馆吗");
		message.addElement(elem);
		final boolean[] sent = {false};
		// b sends a one-to-one text to a, and the test waits for onSuccess before logging in as a.
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, a._id).sendMessage(message, new TIMValueCallBack<TIMMessage>() {
			@Override
			public void onError(int code, String desc) {
				throw new AssertionError(desc);
			}

			@Override
			public void onSuccess(TIMMessage m) {
				sent[0] = true;
			}
		});
		waitFor(() -> sent[0]);

		login(a);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Right after setup the badge is still hidden. It must appear after the conversations tab
		// is opened.
		assertEquals(View.GONE, bar(main, R.id.newmessage_num).getVisibility());
		bar(main, R.id.tab5).performClick();
		waitFor(() -> bar(main, R.id.newmessage_num).getVisibility() == View.VISIBLE);
		// read in the chat, back on the tab
		TIMManager.getInstance().getConversation(TIMConversationType.C2C, b._id).setReadMessage();
		controller.pause().resume();
		waitFor(() -> bar(main, R.id.newmessage_num).getVisibility() == View.GONE);
		// closed, it no longer listens for messages
		controller.pause().stop().destroy();
		// Reads TIMManager's private listeners list by reflection to check the destroyed activity
		// is no longer registered.
		Field listeners = TIMManager.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		assertFalse(((List<?>) listeners.get(TIMManager.getInstance())).contains(main));
	}

	@Test
	public void newFriendBadgeFollowsPendingRequests() throws Exception {
		User a = newUser("小明");
		login(newUser("小兰"));
		final boolean[] asked = {false};
		// b sends a a friend request, and the test waits for onSuccess.
		TIMFriendshipManagerExt.getInstance().addFriend(Collections.singletonList(new TIMAddFriendRequest(a._id)), new TIMValueCallBack<List<TIMFriendResult>>() {
			@Override
			public void onError(int code, String desc) {
				throw new AssertionError(desc);
			}

			@Override
			public void onSuccess(List<TIMFriendResult> r) {
				asked[0] = true;
			}
		});
		waitFor(() -> asked[0]);

		login(a);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// a sees the pending request as a badge on the bottom bar and again inside the Me tab.
		waitFor(() -> bar(main, R.id.newfriend_num).getVisibility() == View.VISIBLE);
		bar(main, R.id.tab4).performClick();
		View me = shown(main).getView();
		waitFor(() -> me.findViewById(R.id.newfriend_num).getVisibility() == View.VISIBLE);
	}

	/** The bottom bar's view (the tabs' fragments hold ids of the same names). */
	private static View bar(MainActivity main, int id) {
		// Searching from the activity could return a tab fragment's view with the same id, so the
		// search starts at main_bars' parent.
		return ((View) main.findViewById(R.id.main_bars).getParent()).findViewById(id);
	}

	/** The tab's fragment on screen. */
	private static Fragment shown(MainActivity main) {
		// Flushes pending transactions so a tab click's fragment switch is applied before looking.
		main.getSupportFragmentManager().executePendingTransactions();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Returns the first non-null, added and not hidden fragment, or null when there is
			// none.
			if (f != null && f.isAdded() && !f.isHidden()) {
				return f;
			}
		}
		return null;
	}

	/** Opens the "+" menu. */
	private static Dialog menu(MainActivity main) {
		bar(main, R.id.tab6).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ActionDialog && dialog.isShowing());
		return dialog;
	}

	/** Taps the menu's item; the screen it opens. */
	private static Intent startedFromMenu(MainActivity main, int item) throws Exception {
		Dialog dialog = menu(main);
		dialog.findViewById(item).performClick();
		// The item may start its screen after the click, so the test polls. The menu must then be
		// closed, and the Intent is consumed as it is returned.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertFalse(dialog.isShowing());
		return shadowOf(main).getNextStartedActivity();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}
}
