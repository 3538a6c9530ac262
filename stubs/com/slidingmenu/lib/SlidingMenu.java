// Stand-in for the SlidingMenu library's com.slidingmenu.lib.SlidingMenu (the library is not
// served): a view holding the content and, behind it, a left menu (setMenu) and a right menu
// (setSecondaryMenu). showMenu, showSecondaryMenu, showContent and toggle slide the content aside
// to show each one; a horizontal drag does the same where the touch mode allows it, and a tap on
// the content beside an open menu closes it. The behind offset is the part of the content left in
// view beside an open menu; the shadows are drawn along the content's edge.
package com.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {
	/** Mode where the left menu and the right (secondary) menu can both show; the default shows the left one only. */
	public static final int LEFT_RIGHT = 2;
	/** Touch mode where a drag anywhere on the content moves it; the default takes drags from the content's edges only. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** attachToActivity style: the activity's content view (below its title bar) becomes the sliding content. */
	public static final int SLIDING_CONTENT = 1;

	private static final int SHOWING_CONTENT = 0;
	private static final int SHOWING_MENU = 1;
	private static final int SHOWING_SECONDARY_MENU = 2;
	private static final long SLIDE_DURATION = 250L;
	private static final int EDGE_MARGIN_DP = 48;

	private final FrameLayout menuFrame;
	private final FrameLayout secondaryMenuFrame;
	private final FrameLayout contentFrame;

	private int mode = 0;
	private int touchModeAbove = 0;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private Drawable secondaryShadowDrawable;
	private float behindScrollScale = 0.33f;

	private int showing = SHOWING_CONTENT;
	/** How far the content is slid right (negative: left). */
	private float contentOffset;
	private ValueAnimator slide;

	private final int touchSlop;
	private float downX;
	private float downY;
	private float downOffset;
	private boolean dragging;
	private boolean tracking;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		menuFrame = new FrameLayout(context);
		secondaryMenuFrame = new FrameLayout(context);
		contentFrame = new FrameLayout(context);
		addView(menuFrame);
		addView(secondaryMenuFrame);
		addView(contentFrame);
		applyOffset(0);
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (mode != LEFT_RIGHT && showing == SHOWING_SECONDARY_MENU) {
			showContent();
		}
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	/** The width of content left in view beside an open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getContext().getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getContext().getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setSecondaryShadowDrawable(int resId) {
		secondaryShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	/** How much the menus move along with the content: 0 keeps them still, 1 moves them as far. */
	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
		applyOffset(contentOffset);
	}

	/**
	 * Moves the activity's content views into this view as its content and puts this view in their
	 * place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (parent.getChildCount() > 0) {
			View child = parent.getChildAt(0);
			parent.removeViewAt(0);
			contentFrame.addView(child);
		}
		parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		menuFrame.removeAllViews();
		menuFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setSecondaryMenu(View view) {
		secondaryMenuFrame.removeAllViews();
		secondaryMenuFrame.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** True while the left or the right menu is shown (or being slid to). */
	public boolean isMenuShowing() {
		return showing != SHOWING_CONTENT;
	}

	public void showContent() {
		slideTo(SHOWING_CONTENT);
	}

	public void showMenu() {
		if (menuFrame.getChildCount() > 0) {
			slideTo(SHOWING_MENU);
		}
	}

	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT && secondaryMenuFrame.getChildCount() > 0) {
			slideTo(SHOWING_SECONDARY_MENU);
		}
	}

	/** Shows the content when a menu is shown, else the left menu. */
	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private float offsetFor(int state) {
		switch (state) {
		case SHOWING_MENU:
			return menuWidth();
		case SHOWING_SECONDARY_MENU:
			return -menuWidth();
		default:
			return 0;
		}
	}

	private void slideTo(int state) {
		showing = state;
		if (slide != null) {
			slide.cancel();
		}
		slide = ValueAnimator.ofFloat(contentOffset, offsetFor(state));
		slide.setDuration(SLIDE_DURATION);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOffset((Float) animation.getAnimatedValue());
			}
		});
		slide.start();
	}

	/** Places the content at offset and shows the menu on the side it uncovers. */
	private void applyOffset(float offset) {
		contentOffset = offset;
		int menuWidth = menuWidth();
		contentFrame.setTranslationX(offset);
		menuFrame.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		secondaryMenuFrame.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
		menuFrame.setTranslationX(offset > 0 ? (offset - menuWidth) * behindScrollScale : 0);
		secondaryMenuFrame.setTranslationX(offset < 0 ? (offset + menuWidth) * behindScrollScale : 0);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, width - behindOffset);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		menuFrame.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
		secondaryMenuFrame.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), exactHeight);
		contentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = menuFrame.getMeasuredWidth();
		menuFrame.layout(0, 0, menuWidth, height);
		secondaryMenuFrame.layout(width - menuWidth, 0, width, height);
		contentFrame.layout(0, 0, width, height);
		if (slide == null || !slide.isRunning()) {
			if (!dragging) {
				applyOffset(offsetFor(showing));
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = Math.round(contentOffset);
		if (contentOffset > 0 && shadowDrawable != null) {
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		} else if (contentOffset < 0 && secondaryShadowDrawable != null) {
			int right = left + getWidth();
			secondaryShadowDrawable.setBounds(right, 0, right + shadowWidth, getHeight());
			secondaryShadowDrawable.draw(canvas);
		}
	}

	/** Whether a touch at x lands on the part of the content still in view. */
	private boolean onContent(float x) {
		return x >= contentOffset && x < contentOffset + getWidth();
	}

	/** Whether a drag may start at x: anywhere in full-screen touch mode, else near the content's edges. */
	private boolean canStartDrag(float x) {
		if (isMenuShowing() || touchModeAbove == TOUCHMODE_FULLSCREEN) {
			return onContent(x);
		}
		float margin = EDGE_MARGIN_DP * getResources().getDisplayMetrics().density;
		return x < margin || x > getWidth() - margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downOffset = contentOffset;
			dragging = false;
			tracking = canStartDrag(downX);
			// Beside an open menu the content takes no touches of its own.
			return isMenuShowing() && onContent(downX);
		case MotionEvent.ACTION_MOVE:
			if (tracking && startsDrag(event)) {
				dragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private boolean startsDrag(MotionEvent event) {
		float dx = Math.abs(event.getX() - downX);
		return dx > touchSlop && dx > Math.abs(event.getY() - downY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return tracking;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && tracking && startsDrag(event)) {
				dragging = true;
			}
			if (dragging) {
				if (slide != null) {
					slide.cancel();
				}
				float max = menuFrame.getChildCount() > 0 ? menuWidth() : 0;
				float min = mode == LEFT_RIGHT && secondaryMenuFrame.getChildCount() > 0 ? -menuWidth() : 0;
				applyOffset(Math.max(min, Math.min(max, downOffset + event.getX() - downX)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				// The content settles on the nearer of its places.
				float half = menuWidth() / 2f;
				if (contentOffset > half) {
					slideTo(SHOWING_MENU);
				} else if (contentOffset < -half) {
					slideTo(SHOWING_SECONDARY_MENU);
				} else {
					slideTo(SHOWING_CONTENT);
				}
			} else if (event.getActionMasked() == MotionEvent.ACTION_UP && isMenuShowing() && onContent(event.getX())) {
				showContent();
			}
			dragging = false;
			tracking = false;
			return true;
		default:
			return true;
		}
	}
}
