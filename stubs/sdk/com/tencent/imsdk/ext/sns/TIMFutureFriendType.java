// Stand-in for Tencent IM SDK (not served in a form that runs here): kinds of friend request record.
package com.tencent.imsdk.ext.sns;

public enum TIMFutureFriendType {
	TIM_FUTURE_FRIEND_PENDENCY_IN_TYPE, TIM_FUTURE_FRIEND_PENDENCY_OUT_TYPE, TIM_FUTURE_FRIEND_DECIDE_TYPE
}
