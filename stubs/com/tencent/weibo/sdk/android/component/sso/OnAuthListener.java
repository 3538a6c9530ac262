/*
 * Stand-in for the Tencent Weibo SDK's OnAuthListener (com.tencent.weibo.sdk.android.component.sso):
 * the callbacks the app implements. AuthHelper here always calls onAuthPassed.
 */
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {

    void onWeiBoNotInstalled();

    void onWeiboVersionMisMatch();

    void onAuthFail(int result, String err);

    void onAuthPassed(String name, WeiboToken token);
}
