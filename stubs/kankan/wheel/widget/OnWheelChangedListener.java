// Stand-in for android-wheel's kankan.wheel.widget.OnWheelChangedListener (the library is not
// served): told by WheelView whenever its current item changes, by a drag or by setCurrentItem.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
