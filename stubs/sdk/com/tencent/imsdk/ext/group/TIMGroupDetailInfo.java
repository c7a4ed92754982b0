// Stand-in for Tencent IM SDK (not served in a form that runs here): a snapshot of a group's profile.
package com.tencent.imsdk.ext.group;

public class TIMGroupDetailInfo {
	private final String groupId, groupType, groupName, groupOwner, groupIntroduction;

	public TIMGroupDetailInfo(String groupId, String groupType, String groupName, String groupOwner, String groupIntroduction) {
		this.groupId = groupId;
		this.groupType = groupType;
		this.groupName = groupName;
		this.groupOwner = groupOwner;
		this.groupIntroduction = groupIntroduction;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupType() {
		return groupType;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getGroupOwner() {
		return groupOwner;
	}

	public String getGroupIntroduction() {
		return groupIntroduction;
	}
}
