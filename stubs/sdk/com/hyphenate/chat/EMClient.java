// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): the SDK's entry; its user is the one logged in to the shared IM service.
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.tencent.imsdk.IMServer;

public class EMClient {
	private static final EMClient INSTANCE = new EMClient();
	private final EMGroupManager groupManager = new EMGroupManager();

	public static EMClient getInstance() {
		return INSTANCE;
	}

	public EMGroupManager groupManager() {
		return groupManager;
	}

	public String getCurrentUser() {
		return IMServer.loginUser();
	}

	/** Logs out; the callback comes on a background thread, as Hyphenate's does. */
	public void logout(boolean unbindToken, final EMCallBack callback) {
		// unbindToken is ignored here, where Hyphenate unbinds the push token.
		new Thread(new Runnable() {
			@Override
			public void run() {
				IMServer.logout();
				if (callback != null) {
					callback.onSuccess();
				}
			}
		}).start();
	}
}
