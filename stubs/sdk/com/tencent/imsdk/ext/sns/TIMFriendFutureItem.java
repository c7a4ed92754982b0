// Stand-in for Tencent IM SDK (not served in a form that runs here): a friend request record (sent, received or decided) with the other user.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.IMServer;
import com.tencent.imsdk.TIMUserProfile;

public class TIMFriendFutureItem {
	private final String identifier, addWording;
	private final TIMFutureFriendType type;
	private final long addTime;

	public TIMFriendFutureItem(String identifier, TIMFutureFriendType type, String addWording, long addTime) {
		this.identifier = identifier;
		this.type = type;
		this.addWording = addWording;
		this.addTime = addTime;
	}

	public String getIdentifier() {
		return identifier;
	}

	public TIMFutureFriendType getType() {
		return type;
	}

	public String getAddWording() {
		return addWording;
	}

	public long getAddTime() {
		return addTime;
	}

	public TIMUserProfile getProfile() {
		return IMServer.profile(identifier);
	}
}
