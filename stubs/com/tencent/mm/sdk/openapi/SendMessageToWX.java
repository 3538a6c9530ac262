/*
 * Stand-in for the WeChat SDK's SendMessageToWX (com.tencent.mm.sdk.openapi): the share request
 * the app fills in, as fields, and the two scenes it names.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {

        /** Share to a chat. */
        public static final int WXSceneSession = 0;

        /** Share to Moments. */
        public static final int WXSceneTimeline = 1;

        public String transaction;

        public WXMediaMessage message;

        public int scene;
    }
}
