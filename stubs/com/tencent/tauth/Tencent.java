/*
 * Stand-in for the QQ connect SDK's Tencent (com.tencent.tauth). QQ sign-in and share are not
 * rebuilt: login completes, shortly after on the main thread, with the JSON a QQ sign-in gives
 * (access_token, expires_in, openid, pay_token, pf, pfkey) holding an openid and tokens made for
 * this install (the same on each call, from a seed stored once in SharedPreferences), and keeps
 * that session until logout; shareToQQ completes with success.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {

    /** Seconds a sign-in stays valid (90 days). */
    private static final long EXPIRES_IN = 90L * 24 * 3600;

    private final String appId;
    private final Context context;
    private String accessToken;
    private long expiresAt;
    private String openId;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAt;
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", installValue("openid"));
            response.put("access_token", installValue("access_token"));
            response.put("expires_in", String.valueOf(EXPIRES_IN));
            response.put("pay_token", installValue("pay_token"));
            response.put("pf", "openmobile_android");
            response.put("pfkey", installValue("pfkey").toLowerCase());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setAccessToken(response.optString("access_token"), response.optString("expires_in"));
                setOpenId(response.optString("openid"));
                listener.onComplete(response);
            }
        });
        return 0;
    }

    /** Sign-in completes without an activity here, so no result is ours. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        try {
            expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
        } catch (NumberFormatException e) {
            expiresAt = 0;
        }
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAt = 0;
    }

    /** Completes with success ({"ret":0}) shortly after, on the main thread. */
    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onComplete(response);
            }
        });
    }

    /** A value made for this install: the same on each call, from a seed stored once. */
    private String installValue(String name) {
        SharedPreferences prefs = context.getSharedPreferences("tencent_qq_standin", Context.MODE_PRIVATE);
        String seed = prefs.getString("seed", null);
        if (seed == null) {
            seed = UUID.randomUUID().toString();
            prefs.edit().putString("seed", seed).commit();
        }
        return UUID.nameUUIDFromBytes((appId + ":" + name + ":" + seed).getBytes())
                .toString().replace("-", "").toUpperCase();
    }
}
