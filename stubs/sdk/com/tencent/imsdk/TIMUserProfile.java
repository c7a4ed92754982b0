// Stand-in for Tencent IM SDK (not served in a form that runs here): a user's IM profile as the service holds it.
package com.tencent.imsdk;

public class TIMUserProfile {
	private final String identifier, nickName, faceUrl;

	public TIMUserProfile(String identifier, String nickName, String faceUrl) {
		this.identifier = identifier;
		this.nickName = nickName;
		this.faceUrl = faceUrl;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getNickName() {
		return nickName;
	}

	public String getFaceUrl() {
		return faceUrl;
	}
}
