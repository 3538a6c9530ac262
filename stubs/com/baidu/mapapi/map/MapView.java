/*
 * Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map, old 2.x API). The map renderer
 * is not rebuilt: this is a plain View, inflatable from a layout, that keeps its controller,
 * overlays and listener. getCurrentMap() hands the registered listener, shortly after, a Bitmap
 * drawn from this view.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private boolean builtInZoomControls;
    private MKMapViewListener listener;
    private boolean paused;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapController getController() {
        return controller;
    }

    public void setBuiltInZoomControls(boolean on) {
        builtInZoomControls = on;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void refresh() {
        invalidate();
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        overlays.clear();
        listener = null;
    }

    /** Saves the controller's zoom and centre into the activity's state. */
    public void onSaveInstanceState(Bundle outState) {
        outState.putFloat("mapview_zoom", controller.getZoom());
        GeoPoint center = controller.getCenter();
        if (center != null) {
            outState.putIntArray("mapview_center",
                    new int[] { center.getLatitudeE6(), center.getLongitudeE6() });
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("mapview_zoom")) {
            controller.setZoom(savedInstanceState.getFloat("mapview_zoom"));
        }
        int[] center = savedInstanceState.getIntArray("mapview_center");
        if (center != null) {
            controller.setCenter(new GeoPoint(center[0], center[1]));
        }
    }

    public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
        this.listener = listener;
    }

    /**
     * Draws this view into a Bitmap and hands it to the registered listener's onGetCurrentMap on
     * the main thread. Returns false when no listener is registered.
     */
    public boolean getCurrentMap() {
        final MKMapViewListener target = listener;
        if (target == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                        Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                target.onGetCurrentMap(bitmap);
            }
        });
        return true;
    }
}
