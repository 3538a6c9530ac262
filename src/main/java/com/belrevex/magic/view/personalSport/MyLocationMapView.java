/*
 * Map view that hides a shared popup overlay when a touch release is not handled by the map
 * itself, and claims every touch it receives.
 */
package com.belrevex.magic.view.personalSport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;

/**
 * 覆盖物交互事件的地图控件.
 */
public class MyLocationMapView extends MapView {
    
    // 弹出泡泡图层
    static PopupOverlay pop = null;
    
    public MyLocationMapView(Context context) {
        super(context);
    }
    
    public MyLocationMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MyLocationMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // pop is static, so one popup is shared by every instance of this view and is only hidden
        // once it has been set.
        if (!super.onTouchEvent(event)) { 
            // 消隐popupOverlay
            if (pop != null && event.getAction() == MotionEvent.ACTION_UP) {
                pop.hidePop();
            }
        }
        // Returning true whatever the map did means every touch is consumed here, including ones
        // the map did not handle.
        return true;
    }
    
}
