/*
 * Stand-in for the WeChat SDK's WXImageObject (com.tencent.mm.sdk.openapi): an image to share,
 * keeping the file path it is given.
 */
package com.tencent.mm.sdk.openapi;

public class WXImageObject implements WXMediaMessage.IMediaObject {

    private String imagePath;

    public void setImagePath(String path) {
        this.imagePath = path;
    }
}
