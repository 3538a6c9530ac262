/*
 * Lets the user pick a sport mode held in modeId: 1 ordinary, 2 a target distance, 3 a target
 * time. It starts from the typeId, modeId, distance and time extras it is given. Pressing the back
 * button hands all four back through setResult with code 1, with typeId unchanged. Choosing
 * ordinary, or confirming a value in the distance or time wheel dialog, also presses the back
 * button, so a completed choice ends the screen. The wheel options are rebuilt for each dialog,
 * and the stored offsets open the wheel on the current value.
 */
package com.belrevex.magic.view.personalSport;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.util.SportDataTransferUtil;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class PersonalSportPatternActivity extends Activity {
	private ImageButton backButton;
	private ImageView ordinaryCheck;
	private ImageView distanceCheck;
	private ImageView timeCheck;
	private TextView distanceText;
	private TextView timeText;
	private RelativeLayout ordinaryLayout;
	private RelativeLayout distanceLayout;
	private RelativeLayout timeLayout;
	private TextView timeCountText;
	private String[] distanceOptions;
	private String[] timeOptions;
	/**
	 * Kept so the anonymous listeners can reach the activity as a Context.
	 */
	private Context context=this;

	private int typeId = 1;
	private int modeId = 1;
	/**
	 * Used when no extras arrive: 0.5 km and 5 minutes are the first wheel entries, which matches
	 * the zero offsets below.
	 */
	private String distance = String.valueOf(0.5);
	private String time = String.valueOf(5);
	/**
	 * Wheel positions of the current distance and time. They are set by the option builders and by
	 * each confirm.
	 */
	private int distanceSelectedOffSet = 0;
	private int timeSelectedOffSet = 0;

	private void initViews() {

		backButton = (ImageButton) findViewById(R.id.back);
		((TextView) findViewById(R.id.title))
				.setText(R.string.title_sport_pattern);
		ordinaryCheck = (ImageView) findViewById(R.id.ordinary_selected);
		distanceCheck = (ImageView) findViewById(R.id.distance_selected);
		timeCheck = (ImageView) findViewById(R.id.time_selected);
		distanceText = (TextView) findViewById(R.id.sport_pattern_selected_distance);
		timeText = (TextView) findViewById(R.id.sport_pattern_selected_time);
		ordinaryLayout = (RelativeLayout) findViewById(R.id.sport_pattern_layout_ordinary);
		distanceLayout = (RelativeLayout) findViewById(R.id.sport_pattern_layout_distance);
		timeLayout = (RelativeLayout) findViewById(R.id.sport_pattern_layout_time);
		timeCountText = (TextView) findViewById(R.id.sport_pattern_time_count);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_pattern);
		initViews();

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			typeId = bundle.getInt("typeId");
			modeId = bundle.getInt("modeId");
			distance = bundle.getString("distance");
			distanceText.setText(distance + getString(R.string.unit_km));
			time = bundle.getString("time");
			timeText.setText(time + getString(R.string.unit_minute));
		}
		// Shows the check mark and the estimate for the current mode. A modeId outside 1 to 3
		// changes neither.
		switch (modeId) {
		case 1:
			setModeVisibility(true, false, false);
			timeCountText.setText("");
			break;
		case 2:
			setModeVisibility(false, true, false);
			// Expected time is the distance times 60, truncated: 2.5 km gives 150 minutes.
			timeCountText.setText(getString(R.string.ps_expected_time)
					+ (int)(Double.valueOf(distance) * 60.0)
					+ getString(R.string.unit_minute));
			break;
		case 3:
			setModeVisibility(false, false, true);
			// Expected distance is the minutes divided by 50: 100 minutes gives 2.0 km.
			timeCountText.setText(getString(R.string.ps_expected_distance)
					+ Double.valueOf(time) / 50.0
					+ getString(R.string.unit_km));
			break;
		}
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PersonalSportActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("typeId", typeId);
				bundle.putInt("modeId", modeId);
				bundle.putString("distance", distance);
				bundle.putString("time", time);
				intent.putExtras(bundle);
				// Returns all four values whether or not anything changed, so the caller gets the
				// full current choice.
				setResult(1, intent);
				PersonalSportPatternActivity.this.finish();
			}
		});
		ordinaryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setModeVisibility(true, false, false);
				modeId = 1;
				timeCountText.setText("");
				// Ordinary needs no value, so the choice is returned at once.
				backButton.performClick();
			}
		});
		distanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setModeVisibility(false, true, false);
				// modeId switches before the dialog opens. If the dialog is cancelled, mode 2
				// stays set with the previous distance.
				modeId = 2;
				showDistancePicker();
			}
		});
		timeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setModeVisibility(false, false, true);
				modeId = 3;
				showTimePicker();
			}
		});
	}

	/**
	 * INVISIBLE rather than GONE keeps each row's space, so the rows do not shift when the check
	 * mark moves.
	 */
	private void setModeVisibility(boolean isOrdinarySelect,
			boolean isDistanceSelect, boolean isTimeSelect) {
		if (isOrdinarySelect) {
			ordinaryCheck.setVisibility(View.VISIBLE);
		} else {
			ordinaryCheck.setVisibility(View.INVISIBLE);
		}
		if (isDistanceSelect) {
			distanceCheck.setVisibility(View.VISIBLE);
		} else {
			distanceCheck.setVisibility(View.INVISIBLE);
		}
		if (isTimeSelect) {
			timeCheck.setVisibility(View.VISIBLE);
		} else {
			timeCheck.setVisibility(View.INVISIBLE);
		}
	}

	private void showDistancePicker() {
		// Rebuilding the options also refreshes distanceSelectedOffSet from the stored distance
		// before the wheel is positioned.
		initDistanceOptions();
		// wheelView定义为final，监听器可以访问其变量
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.title_choose_distance);
		final WheelView wheelView = new WheelView(this);
		builder.setPositiveButton(R.string.common_confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String selectedDistance = distanceOptions[wheelView
								.getCurrentItem()];
						String unit = getString(R.string.unit_km);
						distanceText.setText(selectedDistance
								+ unit);
						distance = selectedDistance;
						// Reverses the option spacing: 2.5 km gives (2.5 - 0.5) / 0.5 = 4, its
						// index in the list.
						distanceSelectedOffSet = (int) ((Double
								.valueOf(distance) - 0.5) / 0.5);
						timeCountText
								.setText(getString(R.string.ps_expected_time)
										+ (SportDataTransferUtil.changeDistanceToTime(
												Double.valueOf(distance)))
										+ getString(R.string.unit_minute));
						dialog.dismiss();
						backButton.performClick();
					}
				});
		builder.setNegativeButton(R.string.common_cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		wheelView.setVisibleItems(5);
		wheelView.setViewAdapter(new ArrayWheelAdapter<String>(
				context, distanceOptions));
		// Opens the wheel on the stored distance instead of the first entry.
		wheelView.setCurrentItem(distanceSelectedOffSet);
		builder.setCustomView(wheelView);
		builder.show();
	}

	private void showTimePicker() {
		initTimeOptions();
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.title_choose_time);
		final WheelView wheelView = new WheelView(this);
		builder.setPositiveButton(R.string.common_confirm,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String selectedTime = timeOptions[wheelView
								.getCurrentItem()];
						String unit = getString(R.string.unit_minute);
						timeText.setText(selectedTime + unit);
						time = selectedTime;
						// 30 minutes gives (30 - 5) / 5 = 5, its index in the options.
						timeSelectedOffSet = (Integer.parseInt(time) - 5) / 5;
						timeCountText
								.setText(getString(R.string.ps_expected_distance)
										+ (SportDataTransferUtil.changeTimeToDistance(
												Integer.valueOf(time)))
										+ getString(R.string.unit_km));
						dialog.dismiss();
						backButton.performClick();
					}
				});
		builder.setNegativeButton(R.string.common_cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		wheelView.setVisibleItems(5);
		wheelView.setViewAdapter(new ArrayWheelAdapter<String>(context,
				timeOptions));
		wheelView.setCurrentItem(timeSelectedOffSet);
		builder.setCustomView(wheelView);
		builder.show();
	}

	/**
	 * Description: 决定显示的距离选项
	 */
	private void initDistanceOptions() {
		double selectedDistance = Double.valueOf(distance);
		distanceOptions = new String[100];
		int i = 0;
		// Builds 100 entries from 0.5 to 50.0 in steps of 0.5. These sums are exact in binary
		// floating point, so the equality test matches any stored multiple of 0.5. A value that
		// matches no entry leaves the previous offset in place.
		for (double distance = 0.5; distance <= 50.0; distance += 0.5) {
			if (distance == selectedDistance) {
				distanceSelectedOffSet = i;
			}
			// String.valueOf gives forms such as "1.0" and "2.5", which Double.valueOf reads back
			// on confirm.
			distanceOptions[i] = String.valueOf(distance);
			i++;
		}
	}

	/**
	 * Description: 决定显示的时间选项
	 */
	private void initTimeOptions() {
		int selectedTime = Integer.valueOf(time);
		timeOptions = new String[60];
		int i = 0;
		// Builds 60 entries from 5 to 300 minutes in steps of 5. A time that matches no entry
		// leaves the previous offset in place.
		for (int time = 5; time <= 300; time += 5) {
			if (time == selectedTime) {
				timeSelectedOffSet = i;
			}
			timeOptions[i] = String.valueOf(time);
			i++;
		}
	}

}
