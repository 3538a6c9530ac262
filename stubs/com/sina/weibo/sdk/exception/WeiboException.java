/*
 * Stand-in for the Sina Weibo SDK's WeiboException (com.sina.weibo.sdk.exception): the error a
 * sign-in may report. The SsoHandler stand-in here reports none.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {
}
