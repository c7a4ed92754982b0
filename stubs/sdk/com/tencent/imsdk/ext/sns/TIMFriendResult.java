// Stand-in for Tencent IM SDK (not served in a form that runs here): the outcome of a friend operation for one user.
package com.tencent.imsdk.ext.sns;

public class TIMFriendResult {
	private final String identifier;
	private final TIMFriendStatus status;

	public TIMFriendResult(String identifier, TIMFriendStatus status) {
		this.identifier = identifier;
		this.status = status;
	}

	public String getIdentifer() {
		return identifier;
	}

	public TIMFriendStatus getStatus() {
		return status;
	}
}
