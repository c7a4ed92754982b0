/*
 * Identifier and display name shared by list entries such as GroupProfile.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 资料摘要
 */
public interface ProfileSummary {

    String getIdentify();

    String getName();
}
