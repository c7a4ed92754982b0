/*
 * Exercises friends, groups, family invitations and QR sign-in through the UI and the IM SDK,
 * against the stub backend and IMServer. Tests switch users with login, and the helpers depend on
 * who is current: befriend ends logged in as the requester, while contacts and signGroup read the
 * current user's data. row, text and position read list rows by getting views from the adapter.
 * Box appends IM callback results to a shared list, so waitFor can count finished asynchronous
 * calls. The @After hook clears CommonData.user.
 */
package net.taldatec.wet.zenitour.friends;

import static net.taldatec.wet.zenitour.TestSupport.login;
import static net.taldatec.wet.zenitour.TestSupport.newPhone;
import static net.taldatec.wet.zenitour.TestSupport.newUser;
import static net.taldatec.wet.zenitour.TestSupport.post;
import static net.taldatec.wet.zenitour.TestSupport.seed;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.imsdk.IMServer;
import com.tencent.imsdk.TIMFriendshipManager;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.tencent.imsdk.ext.sns.TIMAddFriendRequest;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.base.BaseActivity;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.AddFrendsActivity;
import net.taldatec.wet.zenitour.ui.im.ContactListActivity;
import net.taldatec.wet.zenitour.ui.im.GroupContactsDeleteActivity;
import net.taldatec.wet.zenitour.ui.im.GroupDetailsActivity1;
import net.taldatec.wet.zenitour.ui.im.GroupPickContactsActivity;
import net.taldatec.wet.zenitour.ui.im.NewFriendsMsgActivity;
import net.taldatec.wet.zenitour.ui.im.NewGroupActivity;
import net.taldatec.wet.zenitour.ui.im.UserProfileActivity1;
import net.taldatec.wet.zenitour.ui.im.signin.MySignListActivity;
import net.taldatec.wet.zenitour.ui.im.signin.SignDetailActivity;
import net.taldatec.wet.zenitour.ui.im.signin.SignDialog;
import net.taldatec.wet.zenitour.ui.me.FamilyActivity;
import net.taldatec.wet.zenitour.ui.me.FamilyAddActivity;
import net.taldatec.wet.zenitour.view.dialog.QRCodeDialog;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	private static final Backend SERVER = TestSupport.SERVER;

	@After
	public void logout() {
		CommonData.user = null;
	}

	@Test
	public void friendFoundByPhoneAcceptsAndBothSeeEachOtherInContacts() throws Exception {
		// The user logged in last is the current one, so a sends the request to b.
		User b = login(newUser("小兰"));
		User a = login(newUser("小明"));
		AddFrendsActivity add = Robolectric.buildActivity(AddFrendsActivity.class).setup().get();
		((EditText) add.findViewById(R.id.username)).setText(b.mobile);
		((EditText) add.findViewById(R.id.remark)).setText("我是小明");
		add.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(add::isFinishing);
		assertEquals("请求已发送，等待对方验证", ShadowToast.getTextOfLatestToast());

		login(b);
		NewFriendsMsgActivity news = Robolectric.buildActivity(NewFriendsMsgActivity.class).setup().get();
		final ListView requests = (ListView) news.findViewById(R.id.listview);
		// b's request shows at row 1, after the list's first row, and carries a's name.
		waitFor(() -> requests.getAdapter().getCount() == 2 && "小明".equals(text(row(requests, 1), R.id.name)));
		assertEquals("我是小明", text(row(requests, 1), R.id.des));
		row(requests, 1).findViewById(R.id.agree).performClick();
		// Tapping agree turns the label to 已同意 once the server accepts.
		waitFor(() -> "已同意".equals(text(row(requests, 1), R.id.agree)));

		assertEquals(Collections.singletonList("小明"), contacts());
		login(a);
		assertEquals(Collections.singletonList("小兰"), contacts());
		// a friend opens the profile, with delete
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView friends = (ListView) list.findViewById(R.id.listview);
		// Row 0 is the fixed new-friends entry and row 1 the friend. Clicking the friend opens the
		// profile with b's id and delete enabled.
		waitFor(() -> friends.getAdapter().getCount() == 2);
		shadowOf(friends).performItemClick(1);
		Intent profile = shadowOf(list).getNextStartedActivity();
		assertEquals(UserProfileActivity1.class.getName(), profile.getComponent().getClassName());
		assertEquals(b._id, profile.getStringExtra("username"));
		assertTrue(profile.getBooleanExtra("showDelete", false));
		// Clicking row 0 opens the new-friends page.
		shadowOf(friends).performItemClick(0);
		assertEquals(NewFriendsMsgActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void addingOneselfOrAnUnknownPhoneShowsWhy() throws Exception {
		User a = login(newUser("小明"));
		AddFrendsActivity add = Robolectric.buildActivity(AddFrendsActivity.class).setup().get();
		((EditText) add.findViewById(R.id.username)).setText(a.mobile);
		add.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(() -> "你不能添加自己到通讯录".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) add.findViewById(R.id.username)).setText(newPhone());
		add.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(() -> "没有发现此用户".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(add.isFinishing());
	}

	@Test
	public void aBlacklistedFriendIsOfferedOutOfTheBlacklistAlsoAfterTurningThePhone() throws Exception {
		User b = login(newUser("小兰"));
		login(newUser("小明"));
		final List<Object> done = new ArrayList<>();
		// b is blacklisted directly through the SDK. Box fails the test on an error and records a
		// success in done.
		TIMFriendshipManagerExt.getInstance().addBlackList(Collections.singletonList(b._id), new Box<List<TIMFriendResult>>(done));
		waitFor(() -> done.size() == 1);
		ActivityController<AddFrendsActivity> controller = Robolectric.buildActivity(AddFrendsActivity.class).setup();
		((EditText) controller.get().findViewById(R.id.username)).setText(b.mobile);
		controller.get().findViewById(R.id.titlelayout_func_btn).performClick();
		// The test waits for the NotifyDialog fragment and then recreates the activity, as a
		// rotation would. The dialog must still be shown afterwards with its message, and its
		// positive button takes b off the blacklist.
		waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("NotifyDialog") != null);
		controller.recreate();
		AlertDialog ask = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("NotifyDialog")).getDialog();
		assertTrue(ask.isShowing());
		assertEquals("对方在你的黑名单中，是否移出黑名单？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "移出黑名单成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void friendsProfileShowsThemAndDeletesTheFriend() throws Exception {
		User b = login(newUser("小兰"));
		User a = login(newUser("小明"));
		// befriend leaves a logged in, so the profile is viewed from a's side.
		befriend(a, b);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity1.class)
				.putExtra("username", b._id).putExtra("showDelete", true);
		final UserProfileActivity1 profile = Robolectric.buildActivity(UserProfileActivity1.class, intent).setup().get();
		waitFor(() -> "小兰".equals(text(profile.getWindow().getDecorView(), R.id.username)));
		assertEquals(b.mobile, text(profile.getWindow().getDecorView(), R.id.phone));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.sent_message).getVisibility());

		// Delete asks for confirmation, and the right button of that dialog confirms it.
		profile.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
		waitFor(profile::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		final List<List<TIMUserProfile>> friends = new ArrayList<>();
		// Asks the SDK for the friend list. An error fails the test from inside the callback.
		TIMFriendshipManager.getInstance().getFriendList(new TIMValueCallBack<List<TIMUserProfile>>() {
			@Override
			public void onError(int code, String desc) {
				throw new AssertionError(desc);
			}

			@Override
			public void onSuccess(List<TIMUserProfile> list) {
				friends.add(list);
			}
		});
		waitFor(() -> !friends.isEmpty());
		assertTrue(friends.get(0).isEmpty());
	}

	@Test
	public void requestsShowWhenTheirSendersProfilesCannotBeFetched() throws Exception {
		User b = login(newUser("小兰"));
		login(newUser("小明"));
		final List<Object> done = new ArrayList<>();
		// a sends a friend request and creates a group in parallel; done reaching size 2 means
		// both succeeded. The code then takes the second entry as the new group's id.
		TIMFriendshipManagerExt.getInstance().addFriend(Collections.singletonList(new TIMAddFriendRequest(b._id)), new Box<List<TIMFriendResult>>(done));
		GroupManagerPresenter.createGroup("周末科学营", "Public", new ArrayList<String>(), "", new Box<String>(done));
		waitFor(() -> done.size() == 2);
		TIMGroupManagerExt.getInstance().inviteGroupMember((String) done.get(1), Collections.singletonList(b._id), new Box<List<TIMGroupMemberResult>>(done));
		waitFor(() -> done.size() == 3);
		login(b);
		// With the backend unreachable, the senders' profiles cannot be fetched. The list must
		// still show both requests, with the group one past row 0. finally restores reachability
		// for later tests.
		SERVER.setReachable(false);
		try {
			NewFriendsMsgActivity news = Robolectric.buildActivity(NewFriendsMsgActivity.class).setup().get();
			final ListView requests = (ListView) news.findViewById(R.id.listview);
			waitFor(() -> requests.getAdapter().getCount() == 3 && position(requests, "周末科学营") > 0);
		} finally {
			SERVER.setReachable(true);
		}
	}

	@Test
	public void familyInvitationShowsAndIsAccepted() throws Exception {
		User dad = login(newUser("小明爸爸"));
		login(newUser("小明妈妈"));
		// 妈妈 founds the family with the first child and invites 爸爸 in FamilyAddActivity
		post("/api/child/front/save", "name", "小明", "gender", "0", "birthday", "2015-05-01", "familyTag", "2");
		FamilyActivity family = Robolectric.buildActivity(FamilyActivity.class).setup().get();
		GridView grid = (GridView) family.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 7);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0); // 爸爸
		FamilyAddActivity add = Robolectric.buildActivity(FamilyAddActivity.class, shadowOf(family).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.phone)).setText(dad.mobile);
		add.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(add::isFinishing);

		login(dad);
		NewFriendsMsgActivity news = Robolectric.buildActivity(NewFriendsMsgActivity.class).setup().get();
		final ListView invitations = (ListView) news.findViewById(R.id.listview);
		// The invitation shows at row 1, named after the inviting user's family group, with its
		// own description.
		waitFor(() -> invitations.getAdapter().getCount() == 2 && "小明妈妈家庭群".equals(text(row(invitations, 1), R.id.name)));
		assertEquals("小明妈妈邀请我加入群", text(row(invitations, 1), R.id.des));
		row(invitations, 1).findViewById(R.id.agree).performClick();
		waitFor(() -> "已同意".equals(text(row(invitations, 1), R.id.agree)));
		login(dad);
		assertEquals("小明妈妈家庭群", GroupInfo.getInstance().getGroupListByType("Public").get(0).getName());
	}

	@Test
	public void managerMakesAGroupRenamesItAddsAndRemovesAMember() throws Exception {
		User b = login(newUser("小兰"));
		// seed("13800000000") gives the seeded manager account, which is then logged in.
		User mgr = login(seed("13800000000"));
		befriend(mgr, b);

		NewGroupActivity create = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
		((EditText) create.findViewById(R.id.name)).setText("周末科学营");
		((EditText) create.findViewById(R.id.remark)).setText("带孩子做实验");
		create.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(create::isFinishing);
		assertEquals("创建群成功", ShadowToast.getTextOfLatestToast());
		// it is one of the manager's sign-in groups
		Intent signGroup = signGroup("周末科学营");
		assertEquals("带孩子做实验", signGroup.getStringExtra("description"));
		final String groupId = signGroup.getStringExtra("groupId");

		// its chat is in 消息 before anyone writes, and 群资料 opens from the chat
		ListView messages = TestSupport.messages();
		// The group's chat is listed before anyone writes. The messages list's context is the
		// activity that starts the chat.
		waitFor(() -> position(messages, "周末科学营") >= 0);
		shadowOf(messages).performItemClick(position(messages, "周末科学营"));
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf((Activity) messages.getContext()).getNextStartedActivity()).setup().get();
		chat.findViewById(R.id.titlelayout_func_btn).performClick();
		// The chat's title button opens the group details for a result, passing the same groupId.
		assertEquals(groupId, shadowOf(chat).getNextStartedActivityForResult().intent.getStringExtra("groupId"));
		GroupDetailsActivity1 details = details(groupId, 3); // 我, 加, 减
		details.findViewById(R.id.group_name).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.dialog_edit_et)).setText("科学营二班");
		edit.findViewById(R.id.dialog_edit_confirm).performClick();
		waitFor(() -> "科学营二班".equals(((TextView) details.findViewById(R.id.group_name)).getText().toString()));
		// The new name shows on the details page first. The test then also waits for it in the
		// server's sign-in group list.
		waitFor(() -> "科学营二班".equals(serverGroupName(groupId)));

		// add: pick the friend, who is invited
		GridView grid = (GridView) details.findViewById(R.id.gridview);
		// Tile 1 is the add tile. The picker lists only friends not yet in the group, so b is the
		// one candidate.
		tile(grid, 1).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(details).getNextStartedActivityForResult();
		GroupPickContactsActivity picker = Robolectric.buildActivity(GroupPickContactsActivity.class, pick.intent).setup().get();
		final ListView candidates = (ListView) picker.findViewById(R.id.list);
		waitFor(() -> candidates.getCount() == 1 && "小兰".equals(text(row(candidates, 0), R.id.name)));
		shadowOf(candidates).performItemClick(0);
		picker.findViewById(R.id.titlelayout_func_btn).performClick();
		// The picker's result intent is handed back to the details page, which then invites b.
		shadowOf(details).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));

		login(b);
		NewFriendsMsgActivity news = Robolectric.buildActivity(NewFriendsMsgActivity.class).setup().get();
		final ListView invitations = (ListView) news.findViewById(R.id.listview);
		waitFor(() -> position(invitations, "科学营二班") > 0); // 还有已同意的好友请求
		final int invitation = position(invitations, "科学营二班");
		row(invitations, invitation).findViewById(R.id.agree).performClick();
		waitFor(() -> "已同意".equals(text(row(invitations, invitation), R.id.agree)));

		login(mgr);
		// Once b accepts, the details grid has 4 tiles. b is at position 1 and tile 3 is the
		// remove tile.
		GroupDetailsActivity1 again = details(groupId, 4);
		GridView members = (GridView) again.findViewById(R.id.gridview);
		assertEquals("小兰", text(members.getAdapter().getView(1, null, members), R.id.name));
		// remove her
		tile(members, 3).performClick();
		ShadowActivity.IntentForResult remove = shadowOf(again).getNextStartedActivityForResult();
		assertEquals(GroupContactsDeleteActivity.class.getName(), remove.intent.getComponent().getClassName());
		GroupContactsDeleteActivity deleter = Robolectric.buildActivity(GroupContactsDeleteActivity.class, remove.intent).setup().get();
		final ListView others = (ListView) deleter.findViewById(R.id.list);
		waitFor(() -> others.getCount() == 1 && "小兰".equals(text(row(others, 0), R.id.name)));
		shadowOf(others).performItemClick(0);
		deleter.findViewById(R.id.titlelayout_func_btn).performClick();
		waitFor(deleter::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(deleter).getResultCode());
		// After the removal result is handed back, the grid reloads to 3 tiles.
		shadowOf(again).receiveResult(remove.intent, Activity.RESULT_OK, null);
		waitFor(() -> members.getAdapter().getCount() == 3);
	}

	@Test
	public void aMemberLeavesTheGroupFromItsDetails() throws Exception {
		User owner = login(newUser("小明"));
		User member = login(newUser("小兰"));
		// nanoTime makes the group id unique, since IMServer is shared across tests.
		String groupId = "leave-" + System.nanoTime();
		// The group is created directly on IMServer with both users as members. The member is the
		// current login.
		IMServer.createGroup(groupId, "周末亲子群", "", owner._id, Arrays.asList(owner._id, member._id));

		GroupDetailsActivity1 details = details(groupId, 2); // 小明, 小兰
		ViewGroup page = (ViewGroup) details.findViewById(R.id.gridview).getParent();
		// The quit button is the last child of the grid's parent and is found by that position.
		TextView quit = (TextView) page.getChildAt(page.getChildCount() - 1);
		assertEquals("退出群", quit.getText().toString());
		quit.performClick();
		waitFor(details::isFinishing);
		// After quitting, only the owner is left in the group.
		assertEquals(Collections.singletonList(owner._id), IMServer.members(groupId));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void managerSignsAChildInAndOutByTheParentsQrCode() throws Exception {
		// the parent shows the QR code
		User parent = login(seed("13900000000"));
		// The parent sees the product's group with signType "1", as its manager does.
		assertEquals("1", signGroup("十次课套餐").getStringExtra("signType")); // a product's group, as for its manager
		QRCodeDialog qr = new QRCodeDialog(Robolectric.buildActivity(BaseActivity.class).setup().get());
		qr.show();
		// The QR bitmap is taken from the dialog's ImageView. NATIVE graphics mode gives real
		// pixels that the scanner can decode.
		Bitmap code = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrcode_two)).getDrawable()).getBitmap();
		qr.dismiss();

		login(seed("13800000000"));
		SignDetailActivity detail = Robolectric.buildActivity(SignDetailActivity.class, signGroup("十次课套餐")).setup().get();
		final ListView records = (ListView) detail.findViewById(R.id.listview);
		waitFor(() -> records.getAdapter().getCount() == 2); // 种子里的一条
		// The loop signs in and then out. Each pass opens the sign dialog and taps one button,
		// which starts ScanActivity with request code 1. ScanActivity starts an image capture, and
		// the code bitmap is returned under "data". The result is then handed back to the detail
		// page.
		for (int button : new int[]{R.id.sign_in, R.id.sign_out}) {
			detail.findViewById(R.id.titlelayout_func_btn).performClick();
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			ShadowActivity.IntentForResult scan = shadowOf(detail).getNextStartedActivityForResult();
			assertEquals(1, scan.requestCode);
			SignDialog.ScanActivity scanner = Robolectric.buildActivity(SignDialog.ScanActivity.class, scan.intent).setup().get();
			// the camera hands over its picture of the parent's code
			ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
			shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", code));
			waitFor(scanner::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
			assertEquals(button == R.id.sign_in ? "签到成功" : "签退成功", ShadowToast.getTextOfLatestToast());
			shadowOf(detail).receiveResult(scan.intent, Activity.RESULT_OK, null);
		}
		// the list reloads after each answer: wait for the reload after the sign-out
		waitFor(() -> records.getAdapter().getCount() == 3 && text(row(records, 1), R.id.content).contains("签退"));
		View today = row(records, 1);
		// The new record is dated today. Its content is a sign-in time and a sign-out time
		// separated by two ideographic spaces.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), text(today, R.id.time));
		assertEquals(parent.nickName, text(today, R.id.name));
		assertEquals("小孩:小明", text(today, R.id.child));
		assertTrue(text(today, R.id.content), text(today, R.id.content).matches("\\d\\d:\\d\\d:\\d\\d签到\u3000\u3000\\d\\d:\\d\\d:\\d\\d签退"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureWithoutTheCodeSignsNobody() throws Exception {
		login(seed("13800000000"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignDialog.ScanActivity.class)
				.putExtra("groupId", "prod-02").putExtra("groupName", "十次课套餐").putExtra("type", "1");
		SignDialog.ScanActivity scanner = Robolectric.buildActivity(SignDialog.ScanActivity.class, intent).setup().get();
		ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
		// An all-white 300x300 bitmap holds no code. The scanner finishes with RESULT_CANCELED and
		// a toast.
		Bitmap blank = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		blank.eraseColor(0xffffffff);
		shadowOf(scanner).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", blank));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
		assertEquals("没有识别到签到二维码", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the group in 我的签到; the sign-in detail it opens. */
	private static Intent signGroup(String name) throws Exception {
		MySignListActivity signGroups = Robolectric.buildActivity(MySignListActivity.class).setup().get();
		ListView groups = (ListView) signGroups.findViewById(R.id.listview);
		// The check is position > 0, not >= 0, so a match at row 0 would not count.
		waitFor(() -> position(groups, name) > 0);
		shadowOf(groups).performItemClick(position(groups, name));
		return shadowOf(signGroups).getNextStartedActivity();
	}

	/** The names in the logged-in user's contact list. */
	private static List<String> contacts() throws Exception {
		// Row 0 must be the new-friends entry. The test waits for more rows, collects names from
		// row 1 on, and finishes the activity.
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		final ListView view = (ListView) list.findViewById(R.id.listview);
		assertEquals("新的朋友", text(row(view, 0), R.id.name));
		waitFor(() -> view.getAdapter().getCount() > 1);
		List<String> names = new ArrayList<>();
		for (int i = 1; i < view.getAdapter().getCount(); i++) {
			names.add(text(row(view, i), R.id.name));
		}
		list.finish();
		return names;
	}

	private static GroupDetailsActivity1 details(String groupId, final int tiles) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailsActivity1.class).putExtra("groupId", groupId);
		GroupDetailsActivity1 details = Robolectric.buildActivity(GroupDetailsActivity1.class, intent).setup().get();
		final GridView grid = (GridView) details.findViewById(R.id.gridview);
		// The adapter is set asynchronously, so it is null-checked before its tile count is
		// compared.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == tiles);
		return details;
	}

	private static View tile(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid).findViewById(R.id.user_headimg);
	}

	/** The group's name as the server's sign-in group list gives it. */
	private static String serverGroupName(String groupId) throws Exception {
		// Returns null when the group is not in the server's list.
		JSONArray groups = post("/api/signin/front/signingroup").getJSONArray("result");
		for (int i = 0; i < groups.length(); i++) {
			if (groupId.equals(groups.getJSONObject(i).getString("groupId"))) {
				return groups.getJSONObject(i).getString("groupName");
			}
		}
		return null;
	}

	/** The row with this name, or -1. */
	private static int position(ListView list, String name) {
		// The search starts after the header views, so the returned position counts the headers.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			if (name.equals(text(row(list, i), R.id.name))) {
				return i;
			}
		}
		return -1;
	}

	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		return adapter.getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** a asks b to be friends and b accepts, through the IM SDK; a is logged in after. */
	private static void befriend(User a, User b) throws Exception {
		final List<Object> done = new ArrayList<>();
		TIMFriendshipManagerExt.getInstance().addFriend(Collections.singletonList(new TIMAddFriendRequest(b._id)), new Box<List<TIMFriendResult>>(done));
		waitFor(() -> done.size() == 1);
		login(b);
		FriendshipManagerPresenter.acceptFriendRequest(a._id, new Box<TIMFriendResult>(done));
		waitFor(() -> done.size() == 2);
		login(a);
	}

	/**
	 * Turns IM SDK callbacks into entries in a shared list. An error fails the test with its code
	 * and text. Each success appends its result, so tests can count completions and read results
	 * by order.
	 */
	private static class Box<T> implements TIMValueCallBack<T> {
		final List<Object> box;

		Box(List<Object> box) {
			this.box = box;
		}

		@Override
		public void onError(int code, String desc) {
			throw new AssertionError(code + " " + desc);
		}

		@Override
		public void onSuccess(T t) {
			box.add(t);
		}
	}
}
