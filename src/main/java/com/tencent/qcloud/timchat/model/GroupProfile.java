/*
 * Adapts an SDK group detail record to ProfileSummary, using the group id as the identifier and
 * the group name as the name. GroupInfo builds these for its typed lists.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;

/**
 * 群资料
 */
public class GroupProfile implements ProfileSummary {

    private TIMGroupDetailInfo profile;

    public GroupProfile(TIMGroupDetailInfo profile) {
        this.profile = profile;
    }

    public TIMGroupDetailInfo getProfile() {
        return profile;
    }

    @Override
    public String getIdentify() {
        return profile.getGroupId();
    }

    @Override
    public String getName() {
        return profile.getGroupName();
    }
}
