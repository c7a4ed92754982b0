// Stand-in for the Hyphenate (Easemob) SDK (3.x, not served in a form that runs here): a snapshot of a group. This app's Hyphenate and Tencent IM stand-ins share one
// in-memory IM service (com.tencent.imsdk.IMServer), so the groups are the same ones.
package com.hyphenate.chat;

import com.tencent.imsdk.IMServer;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
	private final String groupId, groupName, owner, description, extension;

	EMGroup(IMServer.Group g) {
		groupId = g.id;
		groupName = g.name;
		owner = g.owner;
		description = g.introduction;
		extension = g.extension;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getOwner() {
		return owner;
	}

	public String getDescription() {
		return description;
	}

	public String getExtension() {
		return extension;
	}

	/** Admins besides the owner: the service has none. */
	public List<String> getAdminList() {
		return new ArrayList<>();
	}
}
