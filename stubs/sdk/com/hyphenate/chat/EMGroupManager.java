// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): blocking group calls, over the IM service shared with Tencent IM.
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;
import com.tencent.imsdk.IMServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves each blocking group call from the in-process IM server, under one lock and as the
 * logged-in account. getAllGroups here queries that server every time and gives an empty list on
 * any failure, whereas Hyphenate reads its local cache.
 */
public class EMGroupManager {

	private interface Call<T> {
		T run(IMServer.Account me) throws IMServer.Fail;
	}

	private static <T> T call(Call<T> c) throws HyphenateException {
		synchronized (IMServer.class) {
			try {
				return c.run(IMServer.me());
			} catch (IMServer.Fail f) {
				throw new HyphenateException(f.code, f.getMessage());
			}
		}
	}

	private static List<EMGroup> joined(IMServer.Account me) {
		List<EMGroup> list = new ArrayList<>();
		for (IMServer.Group g : IMServer.joinedGroups(me)) {
			list.add(new EMGroup(g));
		}
		return list;
	}

	/** The joined groups held locally; empty when not logged in. */
	public List<EMGroup> getAllGroups() {
		try {
			return getJoinedGroupsFromServer();
		} catch (HyphenateException e) {
			return new ArrayList<>();
		}
	}

	public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
		return call(EMGroupManager::joined);
	}

	public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
		return call(me -> new EMGroup(IMServer.group(groupId, false, me)));
	}

	/** Members other than the owner, pageSize at a time from cursor. */
	public EMCursorResult<String> fetchGroupMembers(String groupId, String cursor, int pageSize) throws HyphenateException {
		return call(me -> {
			IMServer.Group g = IMServer.group(groupId, true, me);
			List<String> all = new ArrayList<>(g.members);
			all.remove(g.owner);
			int from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
			int to = Math.min(all.size(), from + pageSize);
			return new EMCursorResult<>(new ArrayList<>(all.subList(from, to)), to < all.size() ? String.valueOf(to) : "");
		});
	}

	public EMGroup createGroup(String groupName, String desc, String[] allMembers, String reason, EMGroupOptions option) throws HyphenateException {
		return call(me -> {
			List<String> members = allMembers == null ? new ArrayList<String>() : Arrays.asList(allMembers);
			if (members.size() + 1 > option.maxUsers) {
				throw new IMServer.Fail(10004, "more members than maxUsers");
			}
			IMServer.Group g = IMServer.createGroup(me, "Public", groupName, option.inviteNeedConfirm ? null : members, desc, option.extField);
			if (option.inviteNeedConfirm) {
				IMServer.invite(me, g.id, members);
			}
			return new EMGroup(g);
		});
	}

	public void leaveGroup(String groupId) throws HyphenateException {
		call(me -> {
			IMServer.quitGroup(me, groupId);
			return null;
		});
	}
}
