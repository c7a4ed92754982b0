/*
 * Wraps one group join request or invitation from the IM SDK as an entry in the new-friends list.
 * It copies the item's add time into the shared sort key and keeps a handled status that starts as
 * the item's own and can be replaced later.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupPendencyHandledStatus;
import com.tencent.imsdk.ext.group.TIMGroupPendencyItem;

/**
 * 入群申请或邀请
 */
public class GroupFuture extends BaseFuture {

    private TIMGroupPendencyItem futureItem;
    private TIMGroupPendencyHandledStatus type;
    public TIMGroupDetailInfo groupDetailInfo;
    /** 本地已拒绝 */
    public boolean refused;
    /** 本地已同意 */
    public boolean agree;

    public GroupFuture(TIMGroupPendencyItem item) {
        futureItem = item;
        type = item.getHandledStatus();
        addTime = item.getAddTime();
    }

    public TIMGroupPendencyItem getFutureItem() {
        return futureItem;
    }

    public TIMGroupPendencyHandledStatus getType() {
        return type;
    }

    public void setType(TIMGroupPendencyHandledStatus type) {
        this.type = type;
    }
}
