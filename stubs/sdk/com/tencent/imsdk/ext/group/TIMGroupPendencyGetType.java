// Stand-in for Tencent IM SDK (not served in a form that runs here): whether a pendency is an application or an invitation.
package com.tencent.imsdk.ext.group;

public enum TIMGroupPendencyGetType {
	APPLY_BY_SELF, INVITED_BY_OTHER
}
