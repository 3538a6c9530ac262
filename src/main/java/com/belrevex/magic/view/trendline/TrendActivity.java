package com.belrevex.magic.view.trendline;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.mediator.TrendMediator;
import com.belrevex.magic.model.MaxRecord;
import com.belrevex.magic.model.Trend;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.util.ShareUtil;
import com.belrevex.magic.util.TextUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 趋势页面：一周（周一到周日）的步数、距离、卡路里、睡眠，可前后翻周；
 * 另有距离和卡路里的形象比喻，以及历史最佳记录。<br>
 * 由左侧菜单的趋势一项打开。
 */
public class TrendActivity extends BaseActivity implements View.OnClickListener {

	private TrendMediator trendMediator;

	/** 0 为本周，-1 为上周，依此类推 */
	private int weekOffset = 0;

	private Trend trend;

	private Button nextButton;
	private TextView weekText;
	private TextView stepsText;
	private TextView distanceText;
	private TextView caloriesText;
	private TextView sleepText;
	private LinearLayout daysLayout;
	private ImageView mileageIcon;
	private TextView mileageText;
	private ImageView burnIcon;
	private TextView burnText;
	private TextView bestText;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trend);

		trendMediator = (TrendMediator) singletonLocator.getService("trendlineMediator");

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.trend_prev).setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.trend_next);
		nextButton.setOnClickListener(this);
		weekText = (TextView) findViewById(R.id.trend_week);
		stepsText = (TextView) findViewById(R.id.trend_steps);
		distanceText = (TextView) findViewById(R.id.trend_distance);
		caloriesText = (TextView) findViewById(R.id.trend_calories);
		sleepText = (TextView) findViewById(R.id.trend_sleep);
		daysLayout = (LinearLayout) findViewById(R.id.trend_days);
		mileageIcon = (ImageView) findViewById(R.id.trend_mileage_icon);
		mileageText = (TextView) findViewById(R.id.trend_mileage_text);
		burnIcon = (ImageView) findViewById(R.id.trend_burn_icon);
		burnText = (TextView) findViewById(R.id.trend_burn_text);
		bestText = (TextView) findViewById(R.id.trend_best);
		scrollView = (ScrollView) findViewById(R.id.trend_scroll);

		showWeek();
		loadMaxRecord();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			goBack();
			break;
		case R.id.share:
			String text = getString(R.string.trend_share, trend.totalSteps,
					Utils.formatDecimal(trend.totalDistance), trend.totalCalories);
			ShareUtil.prepareScrollViewShot(this, scrollView, text);
			break;
		case R.id.trend_prev:
			weekOffset--;
			showWeek();
			break;
		case R.id.trend_next:
			if (weekOffset < 0) {
				weekOffset++;
				showWeek();
			}
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		finish();
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}

	/**
	 * 取 weekOffset 所在周的 7 天（键 1..7 为周一..周日）并显示
	 */
	private void showWeek() {
		int today = TimeUtil.getCurrentDay();
		// 第 0 天 (1970-01-01) 是周四
		int monday = today - (today + 3) % 7 + weekOffset * 7;
		Map<Integer, Date> timeMap = new HashMap<Integer, Date>();
		for (int i = 1; i <= 7; i++) {
			// 取当天中午，避免时区把日期推到前一天
			timeMap.put(i, TimeUtil.parseDateFromDayIndexAndHourIndex(monday + i - 1, 12));
		}
		trend = trendMediator.buildWeekTrend(timeMap);

		weekText.setText(getString(R.string.trend_week_range,
				TimeUtil.formatDateByMMDD(timeMap.get(1)), TimeUtil.formatDateByMMDD(timeMap.get(7))));
		nextButton.setEnabled(weekOffset < 0);

		stepsText.setText(getString(R.string.trend_total_steps, trend.totalSteps));
		distanceText.setText(getString(R.string.trend_total_distance,
				Utils.formatDecimal(trend.totalDistance)));
		caloriesText.setText(getString(R.string.trend_total_calories, trend.totalCalories));
		int sleepMinutes = 0;
		for (BRDailyData day : trend.days) {
			sleepMinutes += day.getSleepTimeCount();
		}
		sleepText.setText(getString(R.string.trend_total_sleep,
				TimeUtil.getHourFromMinuteCount(sleepMinutes),
				TimeUtil.getMinuteFromMinuteCount(sleepMinutes)));

		// 每天一行：日期、步数条、步数
		daysLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 1; i <= 7; i++) {
			BRDailyData day = trend.days.get(i - 1);
			View row = inflater.inflate(R.layout.trend_day_item, daysLayout, false);
			((TextView) row.findViewById(R.id.trend_day_label)).setText(TimeUtil
					.formatDateByMMDD(timeMap.get(i)));
			ProgressBar bar = (ProgressBar) row.findViewById(R.id.trend_day_bar);
			bar.setMax(Math.max(trend.maxSteps, 1));
			bar.setProgress(day.getStepCount());
			((TextView) row.findViewById(R.id.trend_day_steps)).setText(String.valueOf(day
					.getStepCount()));
			daysLayout.addView(row);
		}

		double mileageType = TextUtil.getWeekMileageDescType(trend.totalDistance);
		mileageIcon.setImageResource(TextUtil.getWeekMileageDescIcon(mileageType));
		mileageText.setText(getString(R.string.trend_equivalent)
				+ TextUtil.getWeekMileageDescValue(mileageType, trend.totalDistance)
				+ TextUtil.getWeekMileageDescText(this, mileageType));

		int burnType = TextUtil.getWeekBurnDescType(trend.totalCalories);
		burnIcon.setImageResource(TextUtil.getWeekBurnDescIcon(burnType));
		burnText.setText(getString(R.string.trend_equivalent)
				+ TextUtil.getWeekBurnDescValue(burnType, trend.totalCalories)
				+ TextUtil.getWeekBurnDescText(this, burnType));
	}

	/**
	 * 从服务器取历史最佳记录；失败时不显示
	 */
	private void loadMaxRecord() {
		new AsyncTask<Void, Void, MaxRecord>() {
			@Override
			protected MaxRecord doInBackground(Void... params) {
				try {
					return trendMediator.fetchMaxRecord();
				} catch (MCException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(MaxRecord record) {
				if (record != null) {
					bestText.setText(getString(R.string.trend_best_record, record.steps,
							Utils.formatDecimal(record.distance / 1000.0),
							TimeUtil.formatDateByYYMMDD(new Date(record.time))));
				}
			}
		}.execute();
	}
}
