/*
 * Stand-in for the WeChat SDK's WXMediaMessage (com.tencent.mm.sdk.openapi): the message the app
 * fills in for a share, as fields.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

    /** What a message carries (here only WXImageObject). */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;

    public byte[] thumbData;
}
