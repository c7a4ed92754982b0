/*
 * Fetches group profiles for a fixed list of ids and passes them to a view. It picks the detailed
 * query when the caller says the user is a member and the public query otherwise; both queries
 * share one callback.
 */
package com.tencent.qcloud.presentation.presenter;

import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;
import com.tencent.imsdk.ext.group.TIMGroupManagerExt;
import com.tencent.qcloud.presentation.viewfeatures.GroupInfoView;

import java.util.List;

/**
 * 群资料: 已在群中取详细资料, 否则取公开资料
 */
public class GroupInfoPresenter {

    private GroupInfoView view;
    private List<String> groupIds;
    /**
     * Supplied by the caller at construction; nothing here checks membership itself.
     */
    private boolean isInGroup;

    public GroupInfoPresenter(GroupInfoView view, List<String> groupIds, boolean isInGroup) {
        this.view = view;
        this.groupIds = groupIds;
        this.isInGroup = isInGroup;
    }

    public void getGroupDetailInfo() {
        // onError is empty, so on failure showGroupInfo is not called.
        TIMValueCallBack<List<TIMGroupDetailInfo>> callBack = new TIMValueCallBack<List<TIMGroupDetailInfo>>() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess(List<TIMGroupDetailInfo> infos) {
                view.showGroupInfo(infos);
            }
        };
        if (isInGroup) {
            TIMGroupManagerExt.getInstance().getGroupDetailInfo(groupIds, callBack);
        } else {
            TIMGroupManagerExt.getInstance().getGroupPublicInfo(groupIds, callBack);
        }
    }
}
