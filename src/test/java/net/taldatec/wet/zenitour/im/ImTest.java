/*
 * Exercises the app's instant-messaging flows under Robolectric against the stub backend: a
 * one-to-one text chat and its unread badge, a friend request accepted through the presenter and
 * then offered in the contact picker, and a public group that is created, applied to and joined.
 * Each test creates two fresh users and switches the current user by calling login again, so work
 * done as one user is checked after logging in as the other. Asynchronous SDK callbacks are
 * collected into lists or fields and polled with waitFor. The After hook clears the logged-in user
 * so no login carries into the next test.
 */
package net.taldatec.wet.zenitour.im;

import static net.taldatec.wet.zenitour.TestSupport.login;
import static net.taldatec.wet.zenitour.TestSupport.newUser;
import static net.taldatec.wet.zenitour.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMContact;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.sns.TIMAddFriendRequest;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;
import com.tencent.imsdk.ext.sns.TIMFutureFriendType;
import com.tencent.qcloud.presentation.presenter.FriendshipManagerPresenter;
import com.tencent.qcloud.presentation.presenter.GroupManagerPresenter;
import com.tencent.qcloud.presentation.viewfeatures.FriendshipMessageView;
import com.tencent.qcloud.presentation.viewfeatures.GroupManageMessageView;
import com.tencent.qcloud.timchat.model.GroupInfo;
import com.tencent.qcloud.timchat.model.GroupProfile;
import com.tencent.qcloud.timchat.model.ProfileSummary;
import com.tencent.qcloud.timchat.ui.ChatActivity;

import net.taldatec.wet.zenitour.R;
import net.taldatec.wet.zenitour.TestSupport;
import net.taldatec.wet.zenitour.bean.User;
import net.taldatec.wet.zenitour.common.CommonData;
import net.taldatec.wet.zenitour.ui.im.GroupPickContactsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.server.Backend;

@RunWith(RobolectricTestRunner.class)
public class ImTest {

	private static final Backend SERVER = TestSupport.SERVER;

	@After
	public void logout() {
		// CommonData.user is static, so without this reset the last login of one test would still
		// be current when the next test starts.
		CommonData.user = null;
	}

	@Test
	public void textSentInChatIsListedForTheReceiverWithOneUnread() throws Exception {
		// The receiver logs in first and the sender last, which leaves the sender as the current
		// user for the chat opened below.
		User b = login(newUser("小兰"));
		User a = login(newUser("小明"));
		// The identify extra selects the peer by id, and C2C makes it a one-to-one conversation.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("identify", b._id).putExtra("type", TIMConversationType.C2C);
		final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		((EditText) chat.findViewById(R.id.input)).setText("周六一起去科技馆吗");
		chat.findViewById(R.id.send).performClick();
		// Waiting until the chat list holds the sent message makes sure it was delivered before
		// the activity is finished and the user is switched.
		waitFor(() -> ((ListView) chat.findViewById(R.id.list)).getCount() == 1);
		chat.finish();

		login(b);
		ListView list = conversations();
		assertEquals("周六一起去科技馆吗", text(list, R.id.last_message));
		assertEquals("1", text(list, R.id.unread_num));
		assertEquals(View.VISIBLE, row(list).findViewById(R.id.unread_num).getVisibility());

		// tapping the row opens the chat with A, which reads the message
		shadowOf(list).performItemClick(0);
		// The row click only records a started intent, so the test builds the reader's chat from
		// that intent by hand and checks that it targets the sender.
		Intent opened = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		assertEquals(a._id, opened.getStringExtra("identify"));
		final ChatActivity readerChat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();
		waitFor(() -> ((ListView) readerChat.findViewById(R.id.list)).getCount() == 1);
		assertEquals("小明", ((TextView) readerChat.findViewById(R.id.titlelayout_title_tv)).getText().toString());
		readerChat.finish();
		// conversations() re-reads the Messages tab after the reader chat closes, and the badge
		// turning GONE shows that opening the chat marked the message as read.
		assertEquals(View.GONE, row(conversations()).findViewById(R.id.unread_num).getVisibility());
	}

	/** The Messages tab of the logged-in user, once it lists one conversation with 小明. */
	private static ListView conversations() throws Exception {
		final ListView list = TestSupport.messages();
		// All three conditions are polled together, so a row whose name or last message has not
		// arrived yet is not returned.
		waitFor(() -> list.getCount() == 1 && "小明".equals(text(list, R.id.name)) && !text(list, R.id.last_message).isEmpty());
		return list;
	}

	private static View row(ListView list) {
		// A fresh view is built for position 0 with no recycled view, so it reflects the adapter's
		// current data; only the first row is ever inspected.
		return list.getAdapter().getView(0, null, list);
	}

	private static String text(ListView list, int id) {
		return ((TextView) row(list).findViewById(id)).getText().toString();
	}

	/** Collects what a FriendshipManagerPresenter delivers. */
	private static class Requests implements FriendshipMessageView {
		/**
		 * Both fields stay null until the presenter calls back, and the test uses null as "not
		 * delivered yet", resetting a field to wait for a fresh delivery.
		 */
		List<TIMFriendFutureItem> items;
		Long unread;

		@Override
		public void onGetFriendshipLastMessage(TIMFriendFutureItem message, long unreadCount) {
			unread = unreadCount;
		}

		@Override
		public void onGetFriendshipMessage(List<TIMFriendFutureItem> message) {
			items = message;
		}
	}

	/**
	 * Polls until a callback has added something and returns the first element, so later additions
	 * are ignored; an AssertionError placed by Box comes back as a value rather than being thrown.
	 */
	private static <T> T await(final List<T> box) throws Exception {
		waitFor(() -> !box.isEmpty());
		return box.get(0);
	}

	@Test
	public void friendRequestIsAcceptedThroughThePresenter() throws Exception {
		User b = login(newUser("小兰"));
		User a = login(newUser("小明"));
		final List<Object> sent = new ArrayList<>();
		TIMAddFriendRequest req = new TIMAddFriendRequest(b._id);
		req.setAddWording("我是小明");
		// The request is sent while the requester is logged in, and the wording set on it is what
		// the receiver later reads from the pending item.
		TIMFriendshipManagerExt.getInstance().addFriend(Collections.singletonList(req), new Box<List<TIMFriendResult>>(sent));
		await(sent);

		login(b);
		final Requests requests = new Requests();
		FriendshipManagerPresenter presenter = new FriendshipManagerPresenter(requests);
		// Both presenter calls are issued first and one wait then covers both callbacks, expecting
		// a single incoming pendency with unread count 1.
		presenter.getFriendshipMessage();
		presenter.getFriendshipLastMessage();
		waitFor(() -> requests.items != null && requests.unread != null);
		assertEquals(1, requests.items.size());
		assertEquals(TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE, requests.items.get(0).getType());
		assertEquals("我是小明", requests.items.get(0).getAddWording());
		assertEquals(1L, (long) requests.unread);

		final List<Object> accepted = new ArrayList<>();
		FriendshipManagerPresenter.acceptFriendRequest(a._id, new Box<TIMFriendResult>(accepted));
		assertTrue(await(accepted) instanceof TIMFriendResult);
		// Clearing unread lets the next wait see the new delivery instead of the earlier value 1,
		// which should now drop to 0.
		requests.unread = null;
		presenter.getFriendshipLastMessage();
		waitFor(() -> requests.unread != null);
		assertEquals(0L, (long) requests.unread);

		// the new friend is offered when picking a contact
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), GroupPickContactsActivity.class).putExtra("singleChoice", true);
		GroupPickContactsActivity picker = Robolectric.buildActivity(GroupPickContactsActivity.class, pick).setup().get();
		final ListView list = (ListView) picker.findViewById(R.id.list);
		waitFor(() -> list.getCount() == 1 && "小明".equals(text(list, R.id.name)));
		shadowOf(list).performItemClick(0);
		EMContact picked = shadowOf(picker).getResultIntent().getParcelableExtra("easeUser");
		assertEquals(a._id, picked.getUsername());
	}

	/** Puts the result, or an AssertionError for an error code, in a list. */
	private static class Box<T> implements TIMValueCallBack<T> {
		final List<Object> box;

		Box(List<Object> box) {
			this.box = box;
		}

		@Override
		public void onError(int code, String desc) {
			box.add(new AssertionError(code + " " + desc));
		}

		@Override
		public void onSuccess(T t) {
			box.add(t);
		}
	}

	@Test
	public void createdGroupCarriesItsIntroductionAndTakesApplications() throws Exception {
		User b = login(newUser("小兰"));
		User a = login(newUser("王老师"));
		// The introduction is a JSON string with type, createby and desc fields, and the test
		// expects it back character for character.
		String intro = new JSONObject().put("type", "activity").put("createby", a._id).put("desc", "周末科学营").toString();
		final List<Object> created = new ArrayList<>();
		// The group is Public with no initial members, and the callback delivers the new group id.
		GroupManagerPresenter.createGroup("科学营", "Public", new ArrayList<String>(), intro, new Box<String>(created));
		String groupId = (String) await(created);
		assertTrue(GroupInfo.getInstance().isInGroup(groupId));
		// Exactly one Public group is expected because the creating user is fresh.
		List<ProfileSummary> groups = GroupInfo.getInstance().getGroupListByType("Public");
		assertEquals(1, groups.size());
		assertEquals("科学营", groups.get(0).getName());
		assertEquals(intro, ((GroupProfile) groups.get(0)).getProfile().getGroupIntroduction());

		login(b);
		assertFalse(GroupInfo.getInstance().isInGroup(groupId));
		final List<Object> applied = new ArrayList<>();
		GroupManagerPresenter.applyJoinGroup(groupId, "申请入群", new com.tencent.imsdk.TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				applied.add(code);
			}

			@Override
			public void onSuccess() {
				applied.add("ok");
			}
		});
		assertEquals("ok", await(applied));

		login(a);
		final List<List<TIMGroupPendencyItem>> pending = new ArrayList<>();
		// Only the list callback is used; the first delivered list of group pendencies for the
		// creator goes into pending.
		new GroupManagerPresenter(new GroupManageMessageView() {
			@Override
			public void onGetGroupManageLastMessage(TIMGroupPendencyItem message, long unreadCount) {
			}

			@Override
			public void onGetGroupManageMessage(List<TIMGroupPendencyItem> message) {
				pending.add(message);
			}
		}).getGroupManageMessage(10);
		TIMGroupPendencyItem application = await(pending).get(0);
		assertEquals(b._id, application.getFromUser());
		final List<Object> accepted = new ArrayList<>();
		// Accepting with a null message is enough for the applicant to become a member.
		application.accept(null, new com.tencent.imsdk.TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				accepted.add(code);
			}

			@Override
			public void onSuccess() {
				accepted.add("ok");
			}
		});
		assertEquals("ok", await(accepted));

		login(b);
		assertTrue(GroupInfo.getInstance().isInGroup(groupId));
		applied.clear();
		GroupManagerPresenter.applyJoinGroup(groupId, "申请入群", new com.tencent.imsdk.TIMCallBack() {
			@Override
			public void onError(int code, String desc) {
				applied.add(code);
			}

			@Override
			public void onSuccess() {
				applied.add("ok");
			}
		});
		// Once the user is a member, a repeat application fails with code 10013 instead of
		// succeeding, which backs up the isInGroup check.
		assertEquals(10013, await(applied));
	}
}
