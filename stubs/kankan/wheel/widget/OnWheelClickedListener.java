// Stand-in for android-wheel's kankan.wheel.widget.OnWheelClickedListener (the library is not
// served): told by WheelView which item a tap (a touch without a drag) landed on.
package kankan.wheel.widget;

public interface OnWheelClickedListener {
	void onItemClicked(WheelView wheel, int itemIndex);
}
