/*
 * Extends HorizontalScrollView to report every scroll change to one optional listener, passing
 * itself, the new offsets and the old offsets.
 */
package com.belrevex.magic.view.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MagicHorizontalScrollView extends HorizontalScrollView{
	
	/**
	 * One listener at a time: the setter replaces it, and null stops notifications.
	 */
	private MagicHorizontalScrollViewListener listener = null;
	
	public MagicHorizontalScrollView(Context context) {
		super(context);
	}
	
	public MagicHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MagicHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// Calls the base class first, so the listener sees the updated scroll state.
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener != null) {
			listener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	public void setScrollViewListener(MagicHorizontalScrollViewListener listener) {
		this.listener = listener;
	}
}
