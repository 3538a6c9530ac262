/*
 * Stand-in for the Baidu map SDK's Overlay (com.baidu.mapapi.map): the common type of what
 * MapView.getOverlays() holds. The plain MapView here keeps overlays and does not draw them.
 */
package com.baidu.mapapi.map;

public abstract class Overlay {
}
