// Stand-in for Tencent IM SDK (not served in a form that runs here): how a handled pendency was decided.
package com.tencent.imsdk.ext.group;

public enum TIMGroupPendencyOperationType {
	REFUSE, ACCEPT
}
