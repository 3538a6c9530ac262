/*
 * Stand-in for the Sina Weibo SDK's IWeiboHandler (com.sina.weibo.sdk.api.share): the response
 * handler the app implements, which IWeiboShareAPI.handleWeiboResponse calls.
 */
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

    interface Response {

        void onResponse(BaseResponse response);
    }
}
