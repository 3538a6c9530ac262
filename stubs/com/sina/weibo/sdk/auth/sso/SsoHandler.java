/*
 * Stand-in for the Sina Weibo SDK's SsoHandler (com.sina.weibo.sdk.auth.sso). Sign-in through the
 * Weibo client is not rebuilt: authorize completes, shortly after on the main thread, with the
 * values a sign-in hands over (uid, access_token, expires_in) holding a user id and access token
 * made for this install (the same on each call, from a seed stored once in SharedPreferences).
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

    /** Seconds a sign-in stays valid (90 days). */
    private static final long EXPIRES_IN = 90L * 24 * 3600;

    private final Activity activity;
    private final WeiboAuth weiboAuth;

    public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
        this.activity = activity;
        this.weiboAuth = weiboAuth;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        String token = installValue("access_token");
        values.putString("access_token", "2." + token);
        values.putString("uid", String.valueOf(Long.parseLong(installValue("uid").substring(0, 9), 16)));
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** Sign-in completes without an activity here, so no result is ours. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    /** A value made for this install: the same on each call, from a seed stored once. */
    private String installValue(String name) {
        SharedPreferences prefs = activity.getSharedPreferences("sina_weibo_standin", Context.MODE_PRIVATE);
        String seed = prefs.getString("seed", null);
        if (seed == null) {
            seed = UUID.randomUUID().toString();
            prefs.edit().putString("seed", seed).commit();
        }
        return UUID.nameUUIDFromBytes((name + ":" + seed).getBytes())
                .toString().replace("-", "");
    }
}
