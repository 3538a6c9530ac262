/*
 * Stand-in for the Tencent Weibo SDK's HttpCallback (com.tencent.weibo.sdk.android.network): the
 * result callback of a Weibo API call, which WeiboAPI here calls with success.
 */
package com.tencent.weibo.sdk.android.network;

public interface HttpCallback {

    void onResult(Object result);
}
