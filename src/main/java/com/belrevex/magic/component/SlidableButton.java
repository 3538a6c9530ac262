/*
 * A Button that records when a press starts on it and, while that press flag is set and it is not
 * locked, moves itself sideways by rewriting its RelativeLayout left margin in slideTo; the flag
 * stays set until setTouched(false).
 */
package com.belrevex.magic.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * 可滑动的按钮
 */
public class SlidableButton extends Button {

	private boolean touched = false;
	
	private boolean locked = false;
	
	public SlidableButton(Context context) {
		super(context);
	}

	public SlidableButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touched = true;
		}
		
		// Returning false leaves the gesture to the parent, so of each gesture only ACTION_DOWN
		// reaches this view.
		return false;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	
	public void setTouched(boolean touched) {
		this.touched = touched;
	}
	
	public boolean getTouched() {
		return touched;
	}
	
	public void slideTo(int leftMargin) {
		if (!touched || locked) {
			return;
		}
		
		// The cast requires a RelativeLayout parent; setLayoutParams then requests the relayout
		// that shows the new margin.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		params.leftMargin = leftMargin;
		setLayoutParams(params);
	}
}
