/*
 * Callback receiving MagicVerticalScrollView's new and previous scroll offsets.
 */
package com.belrevex.magic.view.settings;

public interface  MagicVerticalScrollViewListener {
	void onScrollChanged(MagicVerticalScrollView scrollView, int x, int y, int oldx, int oldy);
}
