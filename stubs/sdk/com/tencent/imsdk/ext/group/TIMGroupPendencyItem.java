// Stand-in for Tencent IM SDK (not served in a form that runs here): an application to join a group (from the applicant to the owner) or an invitation
// (from a member to the invitee), and its handled state.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.IMServer;
import com.tencent.imsdk.TIMCallBack;

/**
 * Holds one join application or invitation; accept and refuse pass the decision to the IM server.
 */
public class TIMGroupPendencyItem {
	private final String groupId, fromUser, toUser;
	private final boolean application;
	private final long addTime;
	private String handledBy;
	private boolean accepted;

	public TIMGroupPendencyItem(String groupId, String fromUser, String toUser, boolean application, long addTime) {
		this.groupId = groupId;
		this.fromUser = fromUser;
		this.toUser = toUser;
		this.application = application;
		this.addTime = addTime;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getFromUser() {
		return fromUser;
	}

	public String getToUser() {
		return toUser;
	}

	public long getAddTime() {
		return addTime;
	}

	public TIMGroupPendencyGetType getPendencyType() {
		return application ? TIMGroupPendencyGetType.APPLY_BY_SELF : TIMGroupPendencyGetType.INVITED_BY_OTHER;
	}

	public synchronized TIMGroupPendencyHandledStatus getHandledStatus() {
		if (handledBy == null) {
			return TIMGroupPendencyHandledStatus.NOT_HANDLED;
		}
		return handledBy.equals(IMServer.loginUser()) ? TIMGroupPendencyHandledStatus.HANDLED_BY_SELF : TIMGroupPendencyHandledStatus.HANDLED_BY_OTHER;
	}

	public synchronized TIMGroupPendencyOperationType getOperationType() {
		return accepted ? TIMGroupPendencyOperationType.ACCEPT : TIMGroupPendencyOperationType.REFUSE;
	}

	/**
	 * This stub ignores msg in both accept and refuse, whereas Tencent IM sends it along with the
	 * decision.
	 */
	public void accept(String msg, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.handle(me, this, true);
			return null;
		}, cb);
	}

	public void refuse(String msg, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.handle(me, this, false);
			return null;
		}, cb);
	}

	public boolean isApplication() {
		return application;
	}

	public synchronized String handledBy() {
		return handledBy;
	}

	public synchronized void handled(String by, boolean accept) {
		handledBy = by;
		accepted = accept;
	}
}
