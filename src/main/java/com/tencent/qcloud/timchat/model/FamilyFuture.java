/*
 * Data holder for a family-group invitation carried in a custom message. The addTime it inherits
 * from BaseFuture sorts it, newest first, among the other entries.
 */
package com.tencent.qcloud.timchat.model;

import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.ext.group.TIMGroupDetailInfo;

/**
 * 家庭群邀请(来自自定义消息)
 */
public class FamilyFuture extends BaseFuture {

    public String groupId;
    public String groupName;
    public String familyCode;
    public String familyTag;
    public String from;
    public String fromName;
    public TIMGroupDetailInfo groupDetailInfo;
    /** 邀请所在的消息 */
    public TIMMessage message;
}
