// Stand-in for Tencent IM SDK (not served in a form that runs here): one member of a group.
package com.tencent.imsdk;

public class TIMGroupMemberInfo {
	private final String user;

	public TIMGroupMemberInfo(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}
}
