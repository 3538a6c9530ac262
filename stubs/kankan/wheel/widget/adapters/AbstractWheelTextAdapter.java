// Stand-in for android-wheel's kankan.wheel.widget.adapters.AbstractWheelTextAdapter (the library
// is not served): an adapter whose items are TextViews showing getItemText(index).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {
	private static final int DEFAULT_TEXT_SIZE = 24;

	/** Subclasses read it (the app's anonymous adapters use it to reach resources). */
	protected Context context;

	private int textSize = DEFAULT_TEXT_SIZE;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	protected abstract CharSequence getItemText(int index);

	/** Text size of the items, in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/** Styles an item's TextView; subclasses may add to it. */
	protected void configureTextView(TextView view) {
		view.setTextColor(Color.DKGRAY);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		view.setLines(1);
	}

	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
		configureTextView(view);
		CharSequence text = getItemText(index);
		view.setText(text == null ? "" : text);
		return view;
	}
}
