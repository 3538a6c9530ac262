/*
 * Stand-in for the QQ connect SDK's UiError (com.tencent.tauth): the error the app logs. The
 * Tencent stand-in here reports none.
 */
package com.tencent.tauth;

public class UiError {

    public int errorCode;

    public String errorMessage;

    public String errorDetail;
}
