/*
 * Stand-in for the Baidu map SDK's PopupOverlay (com.baidu.mapapi.map): a pop-up bubble; the app
 * only hides it, so it keeps whether it is shown.
 */
package com.baidu.mapapi.map;

public class PopupOverlay {

    private boolean shown;

    public void hidePop() {
        shown = false;
    }
}
