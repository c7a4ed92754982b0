/*
 * Stand-in for Tencent IM SDK (not served in a form that runs here): Tencent's IM service itself, kept in
 * memory and shared by every user of the process, as the real servers are shared by every phone. Accounts
 * and profiles, friends and friend requests (pending in and out, decided, refused, black list), groups with
 * name, type, owner, members and introduction, join applications and invitations with their handled state,
 * C2C and group conversations with unread counts. The SDK classes (TIMManager, the managers, Hyphenate's
 * EMClient) call it as the logged-in user of this phone and answer on the main thread.
 */
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupMemberResult;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;
import com.tencent.imsdk.ext.sns.TIMAddFriendRequest;
import com.tencent.imsdk.ext.sns.TIMFriendFutureItem;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendStatus;
import com.tencent.imsdk.ext.sns.TIMFutureFriendType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps every account, group, friend request, group pendency and conversation in static
 * collections, so all of it is lost when the process ends, unlike Tencent's servers. Each call
 * goes through run, which executes an Op as the user returned by me() and posts the answer to the
 * main thread. A sent message is only stored in each receiver's conversation and unsynced list,
 * which login hands back. Nothing is pushed to a receiver who is already logged in, as Tencent's
 * service would.
 */
public final class IMServer {

	public static final int NOT_LOGGED_IN = 6014, SIG_INVALID = 70013, NO_PERMISSION = 10007, NO_GROUP = 10010,
			ALREADY_MEMBER = 10013, GROUP_NOT_FOUND = 10015, BAD_GROUP_NAME = 10004, IN_PEER_BLACK_LIST = 20007,
			NO_REQUEST = 30001;

	/** An operation of the logged-in user; throws Fail for an error code. */
	public interface Op<T> {
		T run(Account me) throws Fail;
	}

	public static final class Fail extends Exception {
		public final int code;

		public Fail(int code, String desc) {
			super(desc);
			this.code = code;
		}
	}

	public static final class Account {
		public final String id;
		public String nick = "", face = "";
		final Set<String> friends = new LinkedHashSet<>(), black = new LinkedHashSet<>();
		final Map<String, TIMFriendFutureItem> future = new LinkedHashMap<>();
		final Map<String, TIMConversation> conversations = new LinkedHashMap<>();
		final List<TIMMessage> unsynced = new ArrayList<>();
		long friendReadTime, groupReadTime;

		Account(String id) {
			this.id = id;
		}
	}

	public static final class Group {
		public final String id, type, owner;
		public String name, introduction, extension;
		public final Set<String> members = new LinkedHashSet<>();
		boolean freeAccess;   // an application joins at once, without the owner's approval

		Group(String id, String type, String owner) {
			this.id = id;
			this.type = type;
			this.owner = owner;
		}

		public TIMGroupDetailInfo info() {
			return new TIMGroupDetailInfo(id, type, name, owner, introduction);
		}
	}

	private static final Map<String, Account> accounts = new HashMap<>();
	private static final Map<String, Group> groups = new LinkedHashMap<>();
	private static final List<TIMGroupPendencyItem> pendencies = new ArrayList<>();
	private static String loginUser;
	private static long groupSeq = 1000;

	private IMServer() {
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Delivers on the main thread, as the SDK does. */
	public static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/**
	 * Runs the operation on the calling thread while holding the class lock, and only the answer
	 * is posted. The real SDK instead returns at once and does the work in the background. With a
	 * null callback, the result or the failure is dropped.
	 */
	public static <T> void run(final Op<T> op, final TIMValueCallBack<T> cb) {
		T result = null;
		Fail fail = null;
		try {
			synchronized (IMServer.class) {
				result = op.run(me());
			}
		} catch (Fail f) {
			fail = f;
		}
		if (cb == null) {
			return;
		}
		final T r = result;
		final Fail f = fail;
		post(() -> {
			if (f != null) {
				cb.onError(f.code, f.getMessage());
			} else {
				cb.onSuccess(r);
			}
		});
	}

	public static <T> void run(final Op<T> op, final TIMCallBack cb) {
		run(op, cb == null ? null : new TIMValueCallBack<T>() {
			@Override
			public void onError(int code, String desc) {
				cb.onError(code, desc);
			}

			@Override
			public void onSuccess(T o) {
				cb.onSuccess();
			}
		});
	}

	/** The logged-in user of this phone. */
	public static synchronized Account me() throws Fail {
		if (loginUser == null) {
			throw new Fail(NOT_LOGGED_IN, "not logged in");
		}
		return account(loginUser);
	}

	public static synchronized String loginUser() {
		return loginUser;
	}

	/** Accounts are imported on first use, as with an app's own account system. */
	public static synchronized Account account(String id) {
		Account a = accounts.get(id);
		if (a == null) {
			accounts.put(id, a = new Account(id));
		}
		return a;
	}

	/** Logs in and hands over the messages that came while this user was offline. */
	public static synchronized List<TIMMessage> login(String id, String sig) throws Fail {
		if (id == null || id.isEmpty() || sig == null || sig.isEmpty()) {
			throw new Fail(SIG_INVALID, "userSig invalid");
		}
		loginUser = id;
		Account me = account(id);
		List<TIMMessage> offline = new ArrayList<>(me.unsynced);
		me.unsynced.clear();
		return offline;
	}

	public static synchronized void logout() {
		loginUser = null;
	}

	public static synchronized TIMUserProfile profile(String id) {
		Account a = account(id);
		return new TIMUserProfile(a.id, a.nick, a.face);
	}

	// ---- friends ----

	public static List<TIMFriendResult> addFriends(Account me, List<TIMAddFriendRequest> reqs) {
		List<TIMFriendResult> results = new ArrayList<>();
		for (TIMAddFriendRequest req : reqs) {
			Account other = account(req.getIdentifier());
			TIMFriendStatus status;
			TIMFriendFutureItem theirs = me.future.get(other.id);
			if (me.black.contains(other.id)) {
				status = TIMFriendStatus.TIM_ADD_FRIEND_STATUS_IN_SELF_BLACK_LIST;
			} else if (other.black.contains(me.id)) {
				status = TIMFriendStatus.TIM_ADD_FRIEND_STATUS_IN_OTHER_SIDE_BLACK_LIST;
			} else if (me.friends.contains(other.id)) {
				status = TIMFriendStatus.TIM_ADD_FRIEND_STATUS_ALREADY_FRIEND;
			} else if (theirs != null && theirs.getType() == TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE) {
				decide(me, other);
				status = TIMFriendStatus.TIM_FRIEND_STATUS_SUCC;
			} else {
				long t = now();
				me.future.put(other.id, new TIMFriendFutureItem(other.id, TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_OUT_TYPE, req.getAddWording(), t));
				other.future.put(me.id, new TIMFriendFutureItem(me.id, TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE, req.getAddWording(), t));
				status = TIMFriendStatus.TIM_ADD_FRIEND_STATUS_PENDING;
			}
			results.add(new TIMFriendResult(other.id, status));
		}
		return results;
	}

	private static void decide(Account a, Account b) {
		a.friends.add(b.id);
		b.friends.add(a.id);
		for (Account[] pair : new Account[][]{{a, b}, {b, a}}) {
			TIMFriendFutureItem item = pair[0].future.get(pair[1].id);
			String wording = item == null ? "" : item.getAddWording();
			pair[0].future.put(pair[1].id, new TIMFriendFutureItem(pair[1].id, TIMFutureFriendType.TIM_FUTURE_FRIEND_DECIDE_TYPE, wording, now()));
		}
	}

	/** Accepts or refuses the request that the user `from` sent me. */
	public static TIMFriendResult respond(Account me, String from, boolean agree) throws Fail {
		TIMFriendFutureItem item = me.future.get(from);
		if (item == null || item.getType() != TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE) {
			throw new Fail(NO_REQUEST, "没有该好友请求");
		}
		Account other = account(from);
		if (agree) {
			decide(me, other);
		} else {
			me.future.remove(from);
			other.future.remove(me.id);
		}
		return new TIMFriendResult(from, TIMFriendStatus.TIM_FRIEND_STATUS_SUCC);
	}

	public static List<TIMFriendResult> delFriends(Account me, List<String> ids) {
		List<TIMFriendResult> results = new ArrayList<>();
		for (String id : ids) {
			boolean was = me.friends.remove(id);
			account(id).friends.remove(me.id);
			results.add(new TIMFriendResult(id, was ? TIMFriendStatus.TIM_FRIEND_STATUS_SUCC : TIMFriendStatus.TIM_DEL_FRIEND_STATUS_NO_FRIEND));
		}
		return results;
	}

	public static List<TIMFriendResult> blackList(Account me, List<String> ids, boolean add) {
		List<TIMFriendResult> results = new ArrayList<>();
		for (String id : ids) {
			boolean changed = add ? me.black.add(id) : me.black.remove(id);
			if (add) {
				delFriends(me, Collections.singletonList(id));
			}
			results.add(new TIMFriendResult(id, changed ? TIMFriendStatus.TIM_FRIEND_STATUS_SUCC : TIMFriendStatus.TIM_FRIEND_STATUS_UNKNOWN));
		}
		return results;
	}

	/** Friend requests in, out and decided, newest first. */
	public static List<TIMFriendFutureItem> futureFriends(Account me) {
		List<TIMFriendFutureItem> list = new ArrayList<>(me.future.values());
		Collections.sort(list, (x, y) -> Long.compare(y.getAddTime(), x.getAddTime()));
		return list;
	}

	public static long unreadFriendRequests(Account me) {
		long n = 0;
		for (TIMFriendFutureItem item : me.future.values()) {
			if (item.getType() == TIMFutureFriendType.TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE && item.getAddTime() > me.friendReadTime) {
				n++;
			}
		}
		return n;
	}

	public static void readFriendRequests(Account me, long timestamp) {
		me.friendReadTime = Math.max(me.friendReadTime, timestamp);
	}

	public static List<TIMUserProfile> friends(Account me) {
		List<TIMUserProfile> list = new ArrayList<>();
		for (String id : me.friends) {
			list.add(profile(id));
		}
		return list;
	}

	// ---- groups ----

	public static Group group(String id, boolean mustBeMember, Account me) throws Fail {
		Group g = groups.get(id);
		if (g == null) {
			throw new Fail(NO_GROUP, "group not found: " + id);
		}
		if (mustBeMember && !g.members.contains(me.id)) {
			throw new Fail(NO_PERMISSION, "not a member of " + id);
		}
		return g;
	}

	public static Group createGroup(Account me, String type, String name, List<String> members, String introduction, String extension) throws Fail {
		if (name == null || name.trim().isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 30) {
			throw new Fail(BAD_GROUP_NAME, "group name empty or longer than 30 bytes");
		}
		// Ids count up from 1001 within this process ("@TGS#1001", then "@TGS#1002"), whereas
		// Tencent's service generates them.
		Group g = new Group("@TGS#" + (++groupSeq), type, me.id);
		g.name = name;
		g.introduction = introduction;
		g.extension = extension;
		g.members.add(me.id);
		if (members != null) {
			g.members.addAll(members);
		}
		groups.put(g.id, g);
		return g;
	}

	/** The members of a group, as the app's backend reads them through Tencent IM's REST API. */
	public static synchronized List<String> members(String id) {
		Group g = groups.get(id);
		return g == null ? new ArrayList<String>() : new ArrayList<>(g.members);
	}

	/** The group with this id made for the app's backend, as Tencent IM's REST API makes it: anyone may join. */
	public static synchronized void createGroup(String id, String name, String introduction, String owner, List<String> members) {
		Group g = groups.get(id);
		if (g == null) {
			g = new Group(id, "Public", owner);
			g.name = name;
			g.introduction = introduction;
			g.freeAccess = true;
			groups.put(id, g);
		}
		g.members.add(owner);
		g.members.addAll(members);
	}

	public static Group ownGroup(Account me, String id) throws Fail {
		Group g = group(id, true, me);
		if (!g.owner.equals(me.id)) {
			throw new Fail(NO_PERMISSION, "only the owner may do this");
		}
		return g;
	}

	public static void dismissGroup(Account me, String id) throws Fail {
		groups.remove(ownGroup(me, id).id);
	}

	public static void quitGroup(Account me, String id) throws Fail {
		Group g = group(id, true, me);
		if (g.owner.equals(me.id)) {
			throw new Fail(NO_PERMISSION, "the owner can't quit, dismiss the group instead");
		}
		g.members.remove(me.id);
	}

	public static List<TIMGroupMemberResult> deleteMembers(Account me, String id, List<String> ids) throws Fail {
		Group g = ownGroup(me, id);
		List<TIMGroupMemberResult> results = new ArrayList<>();
		for (String m : ids) {
			results.add(new TIMGroupMemberResult(m, !m.equals(me.id) && g.members.remove(m) ? 1 : 0));
		}
		return results;
	}

	public static List<Group> joinedGroups(Account me) {
		List<Group> list = new ArrayList<>();
		for (Group g : groups.values()) {
			if (g.members.contains(me.id)) {
				list.add(g);
			}
		}
		return list;
	}

	public static void applyJoin(Account me, String id) throws Fail {
		Group g = groups.get(id);
		if (g == null) {
			throw new Fail(GROUP_NOT_FOUND, "group not found: " + id);
		}
		if (g.members.contains(me.id)) {
			throw new Fail(ALREADY_MEMBER, "already a member");
		}
		if (g.freeAccess) {
			g.members.add(me.id);
		} else {
			pendencies.add(new TIMGroupPendencyItem(g.id, me.id, g.owner, true, now()));
		}
	}

	public static List<TIMGroupMemberResult> invite(Account me, String id, List<String> ids) throws Fail {
		Group g = group(id, true, me);
		List<TIMGroupMemberResult> results = new ArrayList<>();
		for (String m : ids) {
			boolean member = g.members.contains(m);
			if (!member) {
				pendencies.add(new TIMGroupPendencyItem(g.id, me.id, m, false, now()));
			}
			results.add(new TIMGroupMemberResult(m, member ? 2 : 1));
		}
		return results;
	}

	/** Applications and invitations that I made, or that are mine to handle, newest first. */
	public static List<TIMGroupPendencyItem> pendencies(Account me, int count) {
		List<TIMGroupPendencyItem> list = new ArrayList<>();
		for (int i = pendencies.size() - 1; i >= 0 && list.size() < count; i--) {
			TIMGroupPendencyItem p = pendencies.get(i);
			if (p.getFromUser().equals(me.id) || p.getToUser().equals(me.id)) {
				list.add(p);
			}
		}
		return list;
	}

	public static long unreadPendencies(Account me) {
		long n = 0;
		for (TIMGroupPendencyItem p : pendencies) {
			if (p.getToUser().equals(me.id) && p.handledBy() == null && p.getAddTime() > me.groupReadTime) {
				n++;
			}
		}
		return n;
	}

	public static void readPendencies(Account me, long timestamp) {
		me.groupReadTime = Math.max(me.groupReadTime, timestamp);
	}

	/** The one the pendency is addressed to (owner for an application, invitee for an invitation) handles it. */
	public static void handle(Account me, TIMGroupPendencyItem p, boolean accept) throws Fail {
		if (!p.getToUser().equals(me.id) || p.handledBy() != null) {
			throw new Fail(NO_PERMISSION, "not yours to handle");
		}
		Group g = group(p.getGroupId(), false, me);
		String joiner = p.isApplication() ? p.getFromUser() : p.getToUser();
		if (accept && g.members.contains(joiner)) {
			throw new Fail(ALREADY_MEMBER, "already a member");
		}
		if (accept) {
			g.members.add(joiner);
		}
		p.handled(me.id, accept);
	}

	// ---- messages ----

	public static TIMConversation conversation(Account a, TIMConversationType type, String peer) {
		String key = type + ":" + peer;
		TIMConversation c = a.conversations.get(key);
		if (c == null) {
			a.conversations.put(key, c = new TIMConversation(type, peer));
		}
		return c;
	}

	/** Conversations with messages, latest first, then those of my groups that have none yet. */
	public static List<TIMConversation> conversations(Account me) {
		List<TIMConversation> list = new ArrayList<>();
		for (TIMConversation c : me.conversations.values()) {
			if (!c.messages.isEmpty()) {
				list.add(c);
			}
		}
		Collections.sort(list, (x, y) -> Long.compare(y.last().timestamp(), x.last().timestamp()));
		for (Group g : joinedGroups(me)) {
			TIMConversation c = conversation(me, TIMConversationType.Group, g.id);
			if (c.messages.isEmpty()) {
				list.add(c);
			}
		}
		return list;
	}

	/** Stores the message in the sender's and every receiver's conversation; receivers get it at their next login. */
	public static void send(Account me, TIMConversation c, TIMMessage msg) throws Fail {
		List<String> receivers = new ArrayList<>();
		if (c.getType() == TIMConversationType.Group) {
			receivers.addAll(group(c.getPeer(), true, me).members);
			receivers.remove(me.id);
		} else {
			if (account(c.getPeer()).black.contains(me.id)) {
				throw new Fail(IN_PEER_BLACK_LIST, "you are in the receiver's black list");
			}
			receivers.add(c.getPeer());
		}
		msg.sent(me.id, c.getType(), c.getPeer(), now());
		c.messages.add(msg);
		for (String id : receivers) {
			Account r = account(id);
			TIMConversation rc = conversation(r, c.getType(), c.getType() == TIMConversationType.Group ? c.getPeer() : me.id);
			rc.messages.add(msg);
			rc.unread++;
			r.unsynced.add(msg);
		}
	}

	/** Removes a message from my copy of its conversation. */
	public static boolean remove(Account me, TIMMessage msg) {
		for (TIMConversation c : me.conversations.values()) {
			if (c.messages.remove(msg)) {
				return true;
			}
		}
		return false;
	}
}
