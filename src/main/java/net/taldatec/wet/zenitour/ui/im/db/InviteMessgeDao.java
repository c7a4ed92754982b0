/*
 * Clears the invite-message preferences file through the static application Context, so
 * BaseApplication.onCreate must have run first.
 */
package net.taldatec.wet.zenitour.ui.im.db;

import android.content.Context;

import net.taldatec.wet.zenitour.base.BaseApplication;

/**
 * 本地邀请消息: 新朋友和群通知的已读记录
 */
public class InviteMessgeDao {

	/** 退出登录时清空 */
	public void deleteAllMessage() {
		BaseApplication.context.getSharedPreferences("im_invite_messages", Context.MODE_PRIVATE).edit().clear().apply();
	}
}
