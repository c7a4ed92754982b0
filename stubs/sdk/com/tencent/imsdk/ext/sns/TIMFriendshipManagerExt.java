// Stand-in for Tencent IM SDK (not served in a form that runs here): friend requests and answers, deleting friends, the black list.
package com.tencent.imsdk.ext.sns;

import com.tencent.imsdk.IMServer;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMValueCallBack;

import java.util.List;

public class TIMFriendshipManagerExt {
	private static final TIMFriendshipManagerExt INSTANCE = new TIMFriendshipManagerExt();

	public static TIMFriendshipManagerExt getInstance() {
		return INSTANCE;
	}

	public void addFriend(List<TIMAddFriendRequest> reqs, TIMValueCallBack<List<TIMFriendResult>> cb) {
		IMServer.run(me -> IMServer.addFriends(me, reqs), cb);
	}

	/** Accepts (agree) or refuses the request the user identifier sent me. */
	public void addFriendResponse(String identifier, boolean agree, TIMValueCallBack<TIMFriendResult> cb) {
		IMServer.run(me -> IMServer.respond(me, identifier, agree), cb);
	}

	public void delFriend(List<String> identifiers, TIMValueCallBack<List<TIMFriendResult>> cb) {
		IMServer.run(me -> IMServer.delFriends(me, identifiers), cb);
	}

	public void addBlackList(List<String> identifiers, TIMValueCallBack<List<TIMFriendResult>> cb) {
		IMServer.run(me -> IMServer.blackList(me, identifiers, true), cb);
	}

	public void delBlackList(List<String> identifiers, TIMValueCallBack<List<TIMFriendResult>> cb) {
		IMServer.run(me -> IMServer.blackList(me, identifiers, false), cb);
	}

	/** Requests received, sent and decided, newest first. */
	public void getFutureFriends(TIMValueCallBack<List<TIMFriendFutureItem>> cb) {
		IMServer.run(IMServer::futureFriends, cb);
	}

	/** Received requests that came after the last report. */
	public void getPendencyUnreadCount(TIMValueCallBack<Long> cb) {
		IMServer.run(IMServer::unreadFriendRequests, cb);
	}

	public void pendencyReport(long timestamp, TIMCallBack cb) {
		IMServer.run(me -> {
			IMServer.readFriendRequests(me, timestamp);
			return null;
		}, cb);
	}
}
