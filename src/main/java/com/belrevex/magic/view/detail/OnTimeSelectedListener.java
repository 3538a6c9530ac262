/*
 * Callback that receives a day index and a second when a time is selected.
 */
package com.belrevex.magic.view.detail;

public interface OnTimeSelectedListener {
    public void onTimeSelected(int dayIndex, int second);
}
