// Stand-in for android-wheel's adapter interface (the library is not served): what WheelView asks
// of the adapter set by setViewAdapter, the number of items and a view for one item.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	int getItemsCount();

	/** A view showing the item at index; cachedView may be null or a view to reuse. */
	View getItem(int index, View cachedView, ViewGroup parent);
}
