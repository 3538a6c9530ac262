/*
 * Extends ScrollView to report every scroll change to one optional listener, passing itself, the
 * new offsets and the old offsets.
 */
package com.belrevex.magic.view.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MagicVerticalScrollView extends ScrollView{
	
	/**
	 * One listener at a time: the setter replaces it, and null stops notifications.
	 */
	private MagicVerticalScrollViewListener listener = null;
	
	public MagicVerticalScrollView(Context context) {
		super(context);
	}
	
	public MagicVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MagicVerticalScrollView(Context context, AttributeSet attrs, int defStyle) {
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
	
	public void setScrollViewListener(MagicVerticalScrollViewListener listener) {
		this.listener = listener;
	}
	
}
