/*
 * Stand-in for the Tencent Weibo SDK's Util (com.tencent.weibo.sdk.android.api.util): the SDK
 * config (the app's APP_KEY and APP_KEY_SEC, read from a config.properties on the class path when
 * there is one) and the SharedPreferences store the app keeps its Weibo token in.
 */
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Util {

    private static final String PREFS = "tencent_weibo";

    public static Properties getConfig() {
        Properties config = new Properties();
        InputStream in = Util.class.getClassLoader().getResourceAsStream("config.properties");
        if (in != null) {
            try {
                config.load(in);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return config;
    }

    public static void saveSharePersistent(Context context, String key, String value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The stored value, or "" when there is none. */
    public static String getSharePersistent(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }
}
