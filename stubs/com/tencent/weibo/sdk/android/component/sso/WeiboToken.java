/*
 * Stand-in for the Tencent Weibo SDK's WeiboToken (com.tencent.weibo.sdk.android.component.sso):
 * the token a sign-in hands over, as fields.
 */
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {

    public String accessToken;

    /** Seconds the token stays valid. */
    public long expiresIn;

    public String openID;
}
