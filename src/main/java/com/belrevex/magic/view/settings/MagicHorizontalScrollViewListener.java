/*
 * Callback receiving MagicHorizontalScrollView's new and previous scroll offsets.
 */
package com.belrevex.magic.view.settings;

public interface  MagicHorizontalScrollViewListener {
	void onScrollChanged(MagicHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
