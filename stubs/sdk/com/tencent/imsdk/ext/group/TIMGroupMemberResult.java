// Stand-in for Tencent IM SDK (not served in a form that runs here): the outcome for one user of a member operation (0 failed, 1 done, 2 already a member).
package com.tencent.imsdk.ext.group;

public class TIMGroupMemberResult {
	private final String user;
	private final long result;

	public TIMGroupMemberResult(String user, long result) {
		this.user = user;
		this.result = result;
	}

	public String getUser() {
		return user;
	}

	public long getResult() {
		return result;
	}
}
