package com.belrevex.magic.component.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView holding the detail chart. With intercepting switched off, touches go to
 * the chart inside instead of scrolling.
 */
public class GraphScrollView extends HorizontalScrollView {

	private boolean interceptTouchEvent = true;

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

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return interceptTouchEvent && super.onInterceptTouchEvent(ev);
	}
}
