/*
 * Stand-in for the old WeChat pay SDK (com.tencent.mm.sdk.*), which is not served: a request from WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
