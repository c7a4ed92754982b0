// Stand-in for Tencent IM SDK (not served in a form that runs here): a pendency's handled state as the logged-in user sees it.
package com.tencent.imsdk.ext.group;

public enum TIMGroupPendencyHandledStatus {
	NOT_HANDLED, HANDLED_BY_OTHER, HANDLED_BY_SELF
}
