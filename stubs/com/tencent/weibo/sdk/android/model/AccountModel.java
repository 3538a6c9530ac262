/*
 * Stand-in for the Tencent Weibo SDK's AccountModel (com.tencent.weibo.sdk.android.model): the
 * signed-in account, keeping its access token.
 */
package com.tencent.weibo.sdk.android.model;

public class AccountModel {

    private final String accessToken;

    public AccountModel(String accessToken) {
        this.accessToken = accessToken;
    }
}
