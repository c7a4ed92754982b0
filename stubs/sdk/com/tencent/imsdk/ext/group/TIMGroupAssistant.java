// Stand-in for Tencent IM SDK (not served in a form that runs here): the local cache of the groups the logged-in user is in.
package com.tencent.imsdk.ext.group;

import com.tencent.imsdk.IMServer;

import java.util.ArrayList;
import java.util.List;

public class TIMGroupAssistant {
	private static final TIMGroupAssistant INSTANCE = new TIMGroupAssistant();

	public static TIMGroupAssistant getInstance() {
		return INSTANCE;
	}

	/** The joined groups with these ids (null: all of them); empty when nobody is logged in. */
	public List<TIMGroupCacheInfo> getGroups(List<String> groupIds) {
		List<TIMGroupCacheInfo> list = new ArrayList<>();
		synchronized (IMServer.class) {
			if (IMServer.loginUser() == null) {
				return list;
			}
			try {
				for (IMServer.Group g : IMServer.joinedGroups(IMServer.me())) {
					if (groupIds == null || groupIds.contains(g.id)) {
						list.add(new TIMGroupCacheInfo(g.info()));
					}
				}
			} catch (IMServer.Fail e) {
				throw new IllegalStateException(e);
			}
		}
		return list;
	}
}
