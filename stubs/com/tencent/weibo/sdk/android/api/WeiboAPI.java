/*
 * Stand-in for the Tencent Weibo SDK's WeiboAPI (com.tencent.weibo.sdk.android.api). Posting to
 * Weibo is not rebuilt: addPic (a post with a picture) completes, shortly after on the main
 * thread, with success ({"ret":0}) to the app's callback.
 */
package com.tencent.weibo.sdk.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.tencent.weibo.sdk.android.model.AccountModel;
import com.tencent.weibo.sdk.android.network.HttpCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboAPI {

    private final AccountModel account;

    public WeiboAPI(AccountModel account) {
        this.account = account;
    }

    public void addPic(Context context, String content, String format, double longitude, double latitude,
            Bitmap picture, int syncFlag, int compatibleFlag, final HttpCallback callback,
            Class<?> resultClass, int resultType) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                try {
                    result.put("ret", 0);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.onResult(result);
            }
        });
    }
}
