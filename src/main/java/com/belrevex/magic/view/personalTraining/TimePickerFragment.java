/*
 * Shows a time picker dialog that starts five minutes from now and uses the device's 12 or 24 hour
 * setting. When a time is set, it formats the time as hour:mm with the hour not padded and passes
 * it to the listener. It then writes the time onto the button, unless the hour is 22, 23 or 0, in
 * which case it shows a toast and clears the button. Both setters must be called first, or nothing
 * is reported.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.Button;
import android.widget.TimePicker;

import com.belrevex.magic.core.ToastHelper;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
		TimePickerDialog.OnTimeSetListener {
	private Button timeButton;
	private TimeSelectListener listener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Default to five minutes from now
		final Calendar c = Calendar.getInstance();
		// Calendar.add carries over into the hour and the day, so 23:58 becomes 00:03.
		c.add(Calendar.MINUTE, 5);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute,
				DateFormat.is24HourFormat(getActivity()));
	}

	public void onTimeSet(TimePicker view, int hour, int minute) {
		view.getChildAt(0).setEnabled(false);
		if (timeButton != null && listener != null) {
			String selectedTime = null;
			// Only the minute is zero-padded, so hour 9 with minute 5 gives "9:05".
			if (minute < 10) {
				selectedTime = hour
						+ ":" + "0"
						+ minute;
				listener.onTimeSelected(selectedTime);
			} else {
				selectedTime = hour + ":"
						+ minute;
				listener.onTimeSelected(selectedTime);
			}
			
			// The listener has already received the time before this check, even when the button
			// is then cleared.
			if(hour >= 22 || hour == 0){
				ToastHelper.showToast("建议您在晚10点之前安排运动时间", getActivity());
				timeButton.setText(null);
			}else{
				timeButton.setText(selectedTime);
			}
		}
	}

	public void setTimeButton(Button timeButton) {
		this.timeButton = timeButton;
	}

	public void setListener(TimeSelectListener listener) {
		this.listener = listener;
	}
}
