// Stand-in for Tencent IM SDK (not served in a form that runs here): a joined group as the phone's local cache holds it.
package com.tencent.imsdk.ext.group;

public class TIMGroupCacheInfo {
	private final TIMGroupDetailInfo groupInfo;

	public TIMGroupCacheInfo(TIMGroupDetailInfo groupInfo) {
		this.groupInfo = groupInfo;
	}

	public TIMGroupDetailInfo getGroupInfo() {
		return groupInfo;
	}
}
