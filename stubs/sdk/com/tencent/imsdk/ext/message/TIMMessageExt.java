// Stand-in for Tencent IM SDK (not served in a form that runs here): local operations on a message.
package com.tencent.imsdk.ext.message;

import com.tencent.imsdk.IMServer;
import com.tencent.imsdk.TIMMessage;

public class TIMMessageExt {
	private final TIMMessage msg;

	public TIMMessageExt(TIMMessage msg) {
		this.msg = msg;
	}

	/** Deletes the message from the logged-in user's conversation; false if it isn't there. */
	public boolean remove() {
		synchronized (IMServer.class) {
			try {
				return msg != null && IMServer.remove(IMServer.me(), msg);
			} catch (IMServer.Fail f) {
				return false;
			}
		}
	}
}
