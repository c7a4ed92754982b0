// Stand-in for Tencent IM SDK (not served in a form that runs here): the SDK's entry: login, conversations, message listeners.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMManager {
	private static final TIMManager INSTANCE = new TIMManager();
	private final List<TIMMessageListener> listeners = new ArrayList<>();

	public static TIMManager getInstance() {
		return INSTANCE;
	}

	public void addMessageListener(TIMMessageListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	public void removeMessageListener(TIMMessageListener l) {
		listeners.remove(l);
	}

	/** Logs in; the messages that came while offline then reach the listeners. */
	public void login(final String identifier, final String userSig, final TIMCallBack cb) {
		try {
			final List<TIMMessage> offline = IMServer.login(identifier, userSig);
			IMServer.post(() -> {
				cb.onSuccess();
				if (!offline.isEmpty()) {
					for (TIMMessageListener l : new ArrayList<>(listeners)) {
						l.onNewMessages(offline);
					}
				}
			});
		} catch (IMServer.Fail f) {
			IMServer.post(() -> cb.onError(f.code, f.getMessage()));
		}
	}

	public void logout(TIMCallBack cb) {
		IMServer.logout();
		if (cb != null) {
			IMServer.post(cb::onSuccess);
		}
	}

	/** The logged-in identifier, "" when nobody is. */
	public String getLoginUser() {
		String id = IMServer.loginUser();
		return id == null ? "" : id;
	}

	public TIMConversation getConversation(TIMConversationType type, String peer) {
		synchronized (IMServer.class) {
			return IMServer.conversation(IMServer.account(getLoginUser()), type, peer);
		}
	}

	/** Conversations that hold messages, latest first. */
	public List<TIMConversation> getConversationList() {
		try {
			synchronized (IMServer.class) {
				return IMServer.conversations(IMServer.me());
			}
		} catch (IMServer.Fail f) {
			return new ArrayList<>();
		}
	}
}
