// Stand-in for Tencent IM SDK (not served in a form that runs here): one user's conversation with a user (C2C) or a group.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
	private final TIMConversationType type;
	private final String peer;
	final List<TIMMessage> messages = new ArrayList<>();
	long unread;

	TIMConversation(TIMConversationType type, String peer) {
		this.type = type;
		this.peer = peer;
	}

	public TIMConversationType getType() {
		return type;
	}

	public String getPeer() {
		return peer;
	}

	public long getUnreadMessageNum() {
		synchronized (IMServer.class) {
			return unread;
		}
	}

	/** Marks every message read. */
	public void setReadMessage() {
		synchronized (IMServer.class) {
			unread = 0;
		}
	}

	public void sendMessage(final TIMMessage msg, TIMValueCallBack<TIMMessage> cb) {
		IMServer.run(me -> {
			IMServer.send(me, this, msg);
			return msg;
		}, cb);
	}

	/** Up to count messages before last (null: the newest), newest first. */
	public void getMessage(final int count, final TIMMessage last, TIMValueCallBack<List<TIMMessage>> cb) {
		IMServer.run(me -> {
			int end = last == null ? messages.size() : Math.max(0, messages.indexOf(last));
			List<TIMMessage> list = new ArrayList<>();
			for (int i = end - 1; i >= 0 && list.size() < count; i--) {
				list.add(messages.get(i));
			}
			return list;
		}, cb);
	}

	TIMMessage last() {
		return messages.get(messages.size() - 1);
	}
}
