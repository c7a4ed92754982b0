// Stand-in for Tencent IM SDK (not served in a form that runs here): my profile and friend list.
package com.tencent.imsdk;

import java.util.List;

public class TIMFriendshipManager {
	private static final TIMFriendshipManager INSTANCE = new TIMFriendshipManager();

	public static TIMFriendshipManager getInstance() {
		return INSTANCE;
	}

	public void setNickName(String nick, TIMCallBack cb) {
		IMServer.run(me -> me.nick = nick == null ? "" : nick, cb);
	}

	public void setFaceUrl(String url, TIMCallBack cb) {
		IMServer.run(me -> me.face = url == null ? "" : url, cb);
	}

	public void getFriendList(TIMValueCallBack<List<TIMUserProfile>> cb) {
		IMServer.run(IMServer::friends, cb);
	}
}
