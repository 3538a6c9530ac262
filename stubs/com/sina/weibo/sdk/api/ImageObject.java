/*
 * Stand-in for the Sina Weibo SDK's ImageObject (com.sina.weibo.sdk.api): the picture of a share,
 * kept as JPEG bytes taken when it is set (the app recycles the bitmap right after sending).
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageObject {

    private byte[] imageData;

    public void setImageObject(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
