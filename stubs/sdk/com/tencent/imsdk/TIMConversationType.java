// Stand-in for Tencent IM SDK (not served in a form that runs here): kinds of conversation.
package com.tencent.imsdk;

public enum TIMConversationType {
	C2C, Group
}
