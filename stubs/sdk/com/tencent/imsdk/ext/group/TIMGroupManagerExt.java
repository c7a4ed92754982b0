// Stand-in for Tencent IM SDK (not served in a form that runs here): members, invitations, profile changes, group info and the pendency list.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.IMServer;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupManagerExt {
	private static final TIMGroupManagerExt INSTANCE = new TIMGroupManagerExt();

	public static TIMGroupManagerExt getInstance() {
		return INSTANCE;
	}

	public static class ModifyGroupInfoParam {
		private final String groupId;
		private String groupName;

		public ModifyGroupInfoParam(String groupId) {
			this.groupId = groupId;
		}

		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}
	}

	public static class DeleteMemberParam {
		private final String groupId;
		private final List<String> members;

		public DeleteMemberParam(String groupId, List<String> members) {
			this.groupId = groupId;
			this.members = members;
		}
	}

	public void getGroupMembers(String groupId, TIMValueCallBack<List<TIMGroupMemberInfo>> cb) {
		IMServer.run(me -> {
			List<TIMGroupMemberInfo> list = new ArrayList<>();
			for (String m : IMServer.group(groupId, true, me).members) {
				list.add(new TIMGroupMemberInfo(m));
			}
			return list;
		}, cb);
	}

	/** Invites users; each becomes a member when accepting the invitation. */
	public void inviteGroupMember(String groupId, List<String> members, TIMValueCallBack<List<TIMGroupMemberResult>> cb) {
		IMServer.run(me -> IMServer.invite(me, groupId, members), cb);
	}

	public void deleteGroupMember(DeleteMemberParam param, TIMValueCallBack<List<TIMGroupMemberResult>> cb) {
		IMServer.run(me -> IMServer.deleteMembers(me, param.groupId, param.members), cb);
	}

	public void modifyGroupInfo(ModifyGroupInfoParam param, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.Group g = IMServer.ownGroup(me, param.groupId);
			if (param.groupName != null) {
				g.name = param.groupName;
			}
			return null;
		}, cb);
	}

	/** Full info of groups I am in. */
	public void getGroupDetailInfo(List<String> groupIds, TIMValueCallBack<List<TIMGroupDetailInfo>> cb) {
		info(groupIds, true, cb);
	}

	/** Public info of any groups. */
	public void getGroupPublicInfo(List<String> groupIds, TIMValueCallBack<List<TIMGroupDetailInfo>> cb) {
		info(groupIds, false, cb);
	}

	private void info(List<String> groupIds, boolean member, TIMValueCallBack<List<TIMGroupDetailInfo>> cb) {
		IMServer.run(me -> {
			List<TIMGroupDetailInfo> list = new ArrayList<>();
			for (String id : groupIds) {
				list.add(IMServer.group(id, member, me).info());
			}
			return list;
		}, cb);
	}

	/** My applications and invitations and those addressed to me, newest first. */
	public void getGroupPendencyList(int count, TIMValueCallBack<List<TIMGroupPendencyItem>> cb) {
		IMServer.run(me -> IMServer.pendencies(me, count), cb);
	}

	/** Unhandled pendencies addressed to me that came after the last report. */
	public void getGroupPendencyUnreadCount(TIMValueCallBack<Long> cb) {
		IMServer.run(IMServer::unreadPendencies, cb);
	}

	public void reportGroupPendency(long timestamp, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.readPendencies(me, timestamp);
			return null;
		}, cb);
	}
}
