/*
 * Stand-in for the Umeng analytics SDK's obfuscated agent class com.umeng.analytics.b (session
 * start/end and settings). Analytics are not collected here: every call does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class b {

    /** Called from Application.onCreate. */
    public static void c(Context context) {
    }

    /** Called with a session interval in milliseconds. */
    public static void a(long millis) {
    }

    /** Called with a flag at start-up. */
    public static void a(boolean flag) {
    }

    /** Called from each activity's onResume. */
    public static void b(Context context) {
    }

    /** Called from each activity's onPause. */
    public static void a(Context context) {
    }
}
