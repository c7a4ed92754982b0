// Stand-in for Tencent IM SDK (not served in a form that runs here): creating, joining, leaving and dismissing groups.
package com.tencent.imsdk;

import java.util.List;

public class TIMGroupManager {
	private static final TIMGroupManager INSTANCE = new TIMGroupManager();

	public static TIMGroupManager getInstance() {
		return INSTANCE;
	}

	/** Creates a group of the given type ("Public", ...) with me as owner; answers its id. */
	public void createGroup(String type, List<String> members, String name, String introduction, TIMValueCallBack<String> cb) {
		IMServer.run(me -> IMServer.createGroup(me, type, name, members, introduction, null).id, cb);
	}

	public void applyJoinGroup(String groupId, String reason, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.applyJoin(me, groupId);
			return null;
		}, cb);
	}

	public void quitGroup(String groupId, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.quitGroup(me, groupId);
			return null;
		}, cb);
	}

	public void deleteGroup(String groupId, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.dismissGroup(me, groupId);
			return null;
		}, cb);
	}
}
