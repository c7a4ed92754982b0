// Stand-in for Tencent IM SDK (not served in a form that runs here): a message: its parts, and once sent its sender, conversation and time (seconds).
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
	private final List<TIMElem> elems = new ArrayList<>();
	private String sender = "", peer;
	private TIMConversationType type;
	private long time = IMServer.now();

	public int addElement(TIMElem elem) {
		elems.add(elem);
		return 0;
	}

	public long getElementCount() {
		return elems.size();
	}

	public TIMElem getElement(int i) {
		return elems.get(i);
	}

	public String getSender() {
		return sender;
	}

	public long timestamp() {
		return time;
	}

	public boolean isSelf() {
		return sender.equals(IMServer.loginUser());
	}

	/** The logged-in user's conversation that holds this message. */
	public TIMConversation getConversation() {
		String other = type == TIMConversationType.Group || isSelf() ? peer : sender;
		return TIMManager.getInstance().getConversation(type, other);
	}

	void sent(String sender, TIMConversationType type, String peer, long time) {
		this.sender = sender;
		this.type = type;
		this.peer = peer;
		this.time = time;
	}
}
