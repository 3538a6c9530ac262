/*
 * Stand-in for the Tencent Weibo SDK's AuthHelper (com.tencent.weibo.sdk.android.component.sso).
 * Weibo sign-in is not rebuilt: auth() passes, shortly after on the main thread, with an openid and
 * access token made for this install (the same on each call, from a seed stored once in
 * SharedPreferences).
 */
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class AuthHelper {

    /** Seconds a sign-in stays valid (90 days). */
    private static final long EXPIRES_IN = 90L * 24 * 3600;

    private static long appKey;
    private static String appSecret;
    private static OnAuthListener listener;

    public static void register(Context context, long key, String secret, OnAuthListener authListener) {
        appKey = key;
        appSecret = secret;
        listener = authListener;
    }

    public static void auth(final Context context, String name) {
        final OnAuthListener target = listener;
        if (target == null) {
            return;
        }
        final WeiboToken token = new WeiboToken();
        token.accessToken = installValue(context, "access_token");
        token.expiresIn = EXPIRES_IN;
        token.openID = installValue(context, "openid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onAuthPassed(token.openID, token);
            }
        });
    }

    /** A value made for this install: the same on each call, from a seed stored once. */
    private static String installValue(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences("tencent_weibo_standin", Context.MODE_PRIVATE);
        String seed = prefs.getString("seed", null);
        if (seed == null) {
            seed = UUID.randomUUID().toString();
            prefs.edit().putString("seed", seed).commit();
        }
        return UUID.nameUUIDFromBytes((appKey + ":" + name + ":" + seed).getBytes())
                .toString().replace("-", "");
    }
}
