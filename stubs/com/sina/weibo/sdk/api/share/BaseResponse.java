/*
 * Stand-in for the Sina Weibo SDK's BaseResponse (com.sina.weibo.sdk.api.share): the result of a
 * share; errCode 0 is success, 1 cancel, 2 failure.
 */
package com.sina.weibo.sdk.api.share;

public class BaseResponse {

    public int errCode;

    public String transaction;
}
