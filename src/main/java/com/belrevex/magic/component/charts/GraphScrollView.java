package com.belrevex.magic.component.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView holding the detail chart. With intercepting switched off, touches go to
 * the chart inside instead of scrolling. Each scroll change goes to one listener (the chart).
 */
public class GraphScrollView extends HorizontalScrollView {

	private boolean interceptTouchEvent = true;

	private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

	public GraphScrollView(Context context) {
		super(context);
	}

	public GraphScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GraphScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setInterceptTouchEvent(boolean interceptTouchEvent) {
		this.interceptTouchEvent = interceptTouchEvent;
	}

	public void setOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener listener) {
		this.scrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangedListener != null) {
			scrollChangedListener.onScrollChanged();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return interceptTouchEvent && super.onInterceptTouchEvent(ev);
	}
}
