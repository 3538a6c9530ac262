/*
 * Stand-in for the Sina Weibo SDK's WeiboAuthListener (com.sina.weibo.sdk.auth): the sign-in
 * callbacks the app implements. SsoHandler here always calls onComplete.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

    void onComplete(Bundle values);

    void onCancel();

    void onWeiboException(WeiboException e);
}
