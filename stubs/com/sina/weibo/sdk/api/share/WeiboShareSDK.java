/*
 * Stand-in for the Sina Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share). Sharing through
 * the Weibo client is not rebuilt: sendRequest answers at once the way the client does, with an
 * intent back to the sending activity (action ACTION_SDK_REQ_ACTIVITY, single top, so it arrives
 * in onNewIntent) carrying success; handleWeiboResponse reads that intent and hands the app's
 * response handler a BaseResponse with errCode 0.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {

    private static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    private static final String EXTRA_TRANSACTION = "_weibo_transaction";

    public static IWeiboShareAPI createWeiboAPI(final Context context, final String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(SendMultiMessageToWeiboRequest request) {
                Intent response = new Intent(ACTION_SDK_REQ_ACTIVITY);
                response.setClassName(context, context.getClass().getName());
                response.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (!(context instanceof Activity)) {
                    response.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                response.putExtra(EXTRA_ERR_CODE, 0);
                response.putExtra(EXTRA_TRANSACTION, request.transaction);
                context.startActivity(response);
                return true;
            }

            @Override
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
                response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                handler.onResponse(response);
                return true;
            }
        };
    }
}
