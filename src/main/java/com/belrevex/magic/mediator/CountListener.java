/*
 * Callback interface that receives a changed integer value from its caller.
 */
package com.belrevex.magic.mediator;

public interface CountListener {
    public void onValueChanged(int reslut);
}
