/*
 * Receives the group profiles that GroupInfoPresenter fetches.
 */
package com.tencent.qcloud.presentation.viewfeatures;

import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;

import java.util.List;

/**
 * 群资料界面
 */
public interface GroupInfoView {

    void showGroupInfo(List<TIMGroupDetailInfo> groupInfos);
}
