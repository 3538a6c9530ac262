/*
 * Callback that receives the index of a selected day.
 */
package com.belrevex.magic.view.detail;

/**
 * 日期选择的Listener
 */
public interface OnDaySelectedListener {
    public void onDaySelected(int dayIndex);
}
