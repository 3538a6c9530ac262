/*
 * Stand-in for the Tencent Weibo SDK's Authorize screen (com.tencent.weibo.sdk.android.component),
 * the web sign-in the app falls back to when the Weibo client is missing. AuthHelper here never
 * falls back, so this screen only closes itself, cancelled.
 */
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.os.Bundle;

public class Authorize extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
