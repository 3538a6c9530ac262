/*
 * Stand-in for the QQ connect SDK's IUiListener (com.tencent.tauth): the three callbacks the app
 * implements. Tencent here completes sign-in and share with onComplete(JSONObject).
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
