// Stand-in for android-wheel's kankan.wheel.widget.WheelView (the library is not served): a
// vertical picker showing the adapter's items around the current one (the current one in the
// middle row, between two lines). A drag moves it one item per row height and a tap on a row tells
// the clicking listeners. Every change of the current item, by a drag or by setCurrentItem, tells
// the changing listeners at once. A cyclic wheel wraps its index; a wheel that is not cyclic
// ignores an index outside its items, and a wheel without adapter ignores setCurrentItem.
package kankan.wheel.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final long SLIDE_DURATION = 200L;
	private static final float OUTER_ROW_ALPHA = 0.4f;

	private WheelViewAdapter viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private boolean cyclic = false;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();

	private final int touchSlop;
	private final Paint centerPaint = new Paint();
	private float downY;
	private float lastY;
	private boolean dragging;
	/** How far the finger has moved the rows down since the last change of item. */
	private float dragOffset;
	private ValueAnimator slide;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		centerPaint.setColor(Color.GRAY);
		centerPaint.setStrokeWidth(2f);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		// The current index is kept; callers clamp it to the new items themselves.
		this.viewAdapter = viewAdapter;
		buildRows();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		buildRows();
	}

	public void setVisibleItems(int count) {
		this.visibleItems = count;
		buildRows();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Animated, the wheel turns one item at a time (each step tells the changing listeners, as a
	 * drag would) and the rows slide into place; otherwise it jumps to the item.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		int count = viewAdapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			index %= count;
			if (index < 0) {
				index += count;
			}
		}
		if (index == currentItem) {
			return;
		}
		if (!animated) {
			changeItem(index);
			return;
		}
		int steps = index - currentItem;
		if (cyclic && currentItem < count) {
			// The shorter way round.
			if (steps > count / 2) {
				steps -= count;
			} else if (steps < -count / 2) {
				steps += count;
			}
		}
		int direction = steps > 0 ? 1 : -1;
		for (int i = 0; i != steps; i += direction) {
			changeItem(wrap(currentItem + direction, count));
		}
		slideRows(-steps * rowHeight(), 0);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addClickingListener(OnWheelClickedListener listener) {
		clickingListeners.add(listener);
	}

	private int wrap(int index, int count) {
		if (cyclic) {
			index %= count;
			if (index < 0) {
				index += count;
			}
		}
		return index;
	}

	private void changeItem(int index) {
		int oldValue = currentItem;
		currentItem = index;
		buildRows();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, oldValue, index);
		}
	}

	/** The item shown in a row, row 0 being the middle one; -1 for an empty row. */
	private int itemAtRow(int row) {
		int count = viewAdapter.getItemsCount();
		int index = currentItem + row;
		if (cyclic) {
			return wrap(index, count);
		}
		return index >= 0 && index < count ? index : -1;
	}

	private int firstRow() {
		return -(visibleItems / 2);
	}

	/** Makes one child per visible row, reusing the previous children as cached views. */
	private void buildRows() {
		View[] cached = new View[getChildCount()];
		for (int i = 0; i < cached.length; i++) {
			cached[i] = getChildAt(i);
		}
		removeAllViews();
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		for (int i = 0; i < visibleItems; i++) {
			int row = firstRow() + i;
			int index = itemAtRow(row);
			// An empty row still holds an (invisible) item view, so that all rows keep one height.
			View view = viewAdapter.getItem(index >= 0 ? index : 0, i < cached.length ? cached[i] : null, this);
			view.setVisibility(index >= 0 ? View.VISIBLE : View.INVISIBLE);
			view.setAlpha(row == 0 ? 1f : OUTER_ROW_ALPHA);
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
	}

	private int rowHeight() {
		return getChildCount() == 0 ? 0 : getChildAt(0).getHeight();
	}

	/** Moves the rows down by offset pixels (negative: up). */
	private void showOffset(float offset) {
		scrollTo(0, Math.round(-offset));
	}

	private void slideRows(float from, float to) {
		if (slide != null) {
			slide.cancel();
		}
		slide = ValueAnimator.ofFloat(from, to);
		slide.setDuration(SLIDE_DURATION);
		slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				showOffset((Float) animation.getAnimatedValue());
			}
		});
		slide.start();
	}

	/** A drag of dy pixels: each half row passed turns the wheel one item. */
	private void dragBy(float dy) {
		dragOffset += dy;
		float half = rowHeight() / 2f;
		if (half > 0) {
			int count = viewAdapter.getItemsCount();
			while (dragOffset > half) {
				// Rows moved down: the item above comes to the middle.
				if (!cyclic && currentItem <= 0) {
					dragOffset = half;
					break;
				}
				changeItem(wrap(currentItem - 1, count));
				dragOffset -= 2 * half;
			}
			while (dragOffset < -half) {
				if (!cyclic && currentItem >= count - 1) {
					dragOffset = -half;
					break;
				}
				changeItem(wrap(currentItem + 1, count));
				dragOffset += 2 * half;
			}
		}
		showOffset(dragOffset);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null || getChildCount() == 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (slide != null) {
				slide.cancel();
			}
			showOffset(0);
			downY = lastY = event.getY();
			dragging = false;
			dragOffset = 0;
			ViewParent parent = getParent();
			if (parent != null) {
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				dragBy(event.getY() - lastY);
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				slideRows(dragOffset, 0);
			} else {
				int rowHeight = rowHeight();
				if (rowHeight > 0) {
					float y = event.getY() + getScrollY() - getChildAt(0).getTop();
					int row = (int) (y / rowHeight);
					int index = y < 0 || row >= getChildCount() ? -1 : itemAtRow(firstRow() + row);
					if (index >= 0) {
						for (OnWheelClickedListener listener : new ArrayList<OnWheelClickedListener>(clickingListeners)) {
							listener.onItemClicked(this, index);
						}
					}
				}
				performClick();
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			slideRows(dragOffset, 0);
			return true;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int rowHeight = rowHeight();
		if (rowHeight > 0) {
			// The lines stay put while the rows move under them.
			float top = getScrollY() + getChildAt(0).getTop() + (-firstRow()) * rowHeight;
			canvas.drawLine(0, top, getWidth(), top, centerPaint);
			canvas.drawLine(0, top + rowHeight, getWidth(), top + rowHeight, centerPaint);
		}
	}
}
