/*
 * Stand-in for the Baidu map SDK's BMapManager (com.baidu.mapapi, old 2.x API). The map engine is
 * not rebuilt here: init keeps the key it is given and, as no key can be checked here and none is
 * made up, reports it refused (permission state 300) to the listener.
 */
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

    /** Permission state for a refused key. */
    private static final int PERMISSION_REFUSED = 300;

    private final Context context;
    private String key;

    public BMapManager(Context context) {
        this.context = context;
    }

    /** Keeps the key and reports it refused; the manager itself starts, so this returns true. */
    public boolean init(String key, MKGeneralListener listener) {
        this.key = key;
        if (listener != null) {
            listener.onGetPermissionState(PERMISSION_REFUSED);
        }
        return true;
    }
}
