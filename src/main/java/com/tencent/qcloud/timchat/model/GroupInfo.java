/*
 * Singleton that answers questions about joined groups from the IM SDK's local group cache,
 * without a network request.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.ext.group.TIMGroupAssistant;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 已加入的群, 取自IM的本地群缓存
 */
public class GroupInfo {

    private static GroupInfo instance = new GroupInfo();

    public static GroupInfo getInstance() {
        return instance;
    }

    /**
     * 某类型("Public"等)的已加入群
     */
    public List<ProfileSummary> getGroupListByType(String type) {
        List<ProfileSummary> list = new ArrayList<>();
        // Passing null as the id list; every returned entry is filtered by an exact,
        // case-sensitive type match.
        for (TIMGroupCacheInfo item : TIMGroupAssistant.getInstance().getGroups(null)) {
            if (type.equals(item.getGroupInfo().getGroupType())) {
                list.add(new GroupProfile(item.getGroupInfo()));
            }
        }
        return list;
    }

    public boolean isInGroup(String groupId) {
        // Counts as joined when the cache returns any entry for this id.
        return !TIMGroupAssistant.getInstance().getGroups(Collections.singletonList(groupId)).isEmpty();
    }
}
