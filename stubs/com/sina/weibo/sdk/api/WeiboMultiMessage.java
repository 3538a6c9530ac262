/*
 * Stand-in for the Sina Weibo SDK's WeiboMultiMessage (com.sina.weibo.sdk.api): a share's text and
 * picture, as fields.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;

    public ImageObject imageObject;
}
