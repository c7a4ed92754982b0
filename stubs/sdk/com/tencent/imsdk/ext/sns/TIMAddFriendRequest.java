// Stand-in for Tencent IM SDK (not served in a form that runs here): a request to add a friend.
package com.tencent.imsdk.ext.sns;

public class TIMAddFriendRequest {
	private final String identifier;
	private String addWording = "", friendGroup;

	public TIMAddFriendRequest(String identifier) {
		this.identifier = identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getAddWording() {
		return addWording;
	}

	public void setAddWording(String addWording) {
		this.addWording = addWording;
	}

	public void setFriendGroup(String friendGroup) {
		this.friendGroup = friendGroup;
	}
}
