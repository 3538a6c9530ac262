/*
 * Shows one day's bracelet detail records as a scrolling chart plus a two-page pager, with a
 * summary page and a list page, in either sleep or sport mode. onCreate builds the views and
 * fetches the data mediators, and onResume reads the day from the intent, loads that day's records
 * and refreshes the pages. After that the chart drives selection through onTimeSelected, and the
 * list drives chart scrolling through onDaySelected. Both paths share dayIndex, detailDataList,
 * the selection indexes and sleepMode, and refreshControls pushes that state into the summary and
 * list controls.
 */
package com.belrevex.magic.view.detail;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.component.charts.GraphScrollView;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.mediator.DetailDataBuilder;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.mediator.SportMediator2;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.model.braceletdata.BRDetailData;
import com.belrevex.magic.util.ShareUtil;
import com.belrevex.magic.util.TextUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 活动记录界面.
 * 
 */
public class DetailGraphicActivity extends BaseActivity implements
		OnDaySelectedListener, OnTimeSelectedListener {

	/**
	 * Which pager page is active; it decides whether list selection follows the chart and whether
	 * a sleep or sport change redraws the summary.
	 */
	public enum ShowType {
		SUMMARYINFO, LISTDETAIL
	};

	ShowType showType = ShowType.SUMMARYINFO;

	/**
	 * Kept so that code inside buildShareText and inner classes can reach resources through a
	 * plain Activity reference.
	 */
	private Activity activity = this;

	Date currentDate;

	int dayIndex;
	int userId;

	/**
	 * Index into detailDataList of the record under the chart's current time, or -1 when none
	 * matches; starts at 0.
	 */
	int currentDataIndex;
	/**
	 * Last index that was not -1, so the list can restore its selection whenever refreshControls
	 * rebuilds it.
	 */
	int lastDataIndex;

	boolean sleepMode;
	/**
	 * Set in onCreate and cleared on the first window focus, so initLayout runs once after the
	 * views have been sized.
	 */
	boolean firstFocus;

	DetailDataBuilder braceletDetailMediator;
	SportMediator2 sportMediator;
	SportDataSync cloudSyncMediator;
	UserMediator userMediator;

	GraphScrollView graphScrollView;
	TextView dateTextView;

	List<BRDetailData> detailDataList;

	DetailChartControl chartControl;
	DetailListControl listControl;

	SleepSummaryControl sleepSummaryControl;
	SportSummaryControl sportSummaryControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_graphic);

		initViews();

		firstFocus = true;

		// The lookups need the view fields that initViews has already set, because chartControl
		// must exist before it receives the mediators.
		braceletDetailMediator = (DetailDataBuilder) singletonLocator
				.getService("braceletDetailMediator");
		sportMediator = (SportMediator2) singletonLocator
				.getService("sportMediator");
		cloudSyncMediator = (SportDataSync) singletonLocator
				.getService("cloudSyncMediator");
		userMediator = (UserMediator) singletonLocator
				.getService("userMediator");
		chartControl.setMediators(cloudSyncMediator, braceletDetailMediator,
				sportMediator);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so the day, mode and records are re-read from the same intent each
		// time the screen returns.
		Bundle bundle = getIntent().getExtras();
		currentDate = (Date) bundle.getSerializable("currentTime");

		userId = MainApplication.getInstance().userId;
		dayIndex = TimeUtil.getDayIndexFrom1970(currentDate.getTime());

		// The intent flags double as the mode switch: a value of exactly 2 opens the screen in
		// sleep mode, and any other value opens it in sport mode.
		sleepMode = getIntent().getFlags() == 2;

		// The chart's day range starts at the day the user account was created and ends at the
		// requested day.
		int first = TimeUtil.getDayIndexFrom1970(userMediator
				.getUser().getCreateTime());
		chartControl.initDays(dayIndex, first, sleepMode);
		detailDataList = braceletDetailMediator.getDetailData(
				dayIndex, userId);

		dateTextView.setText(TimeUtil
				.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(dayIndex)));

		updateSummaryVisibility();

		refreshControls(0);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Layout work is deferred to the first focus, when view sizes are known; later focus
		// changes are ignored.
		if (hasFocus && firstFocus) {
			firstFocus = false;
			chartControl.initLayout();
		}
	}

	/**
	 * 返回按钮.
	 * 
	 * @param view
	 */
	public void OnPreesBackButton(View view) {
		finish();
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}

	/**
	 * 分享按钮.
	 * 
	 * @param view
	 */
	public void OnPreesShareButton(View view) {
		String text = buildShareText();
		ShareUtil.prepareScreenShot(this, text);
	}

	/**
	 * Builds the share caption from the daily record, or returns null when the day has no record.
	 */
	private String buildShareText() {
		BRDailyData data = BRDailyData
				.getByDayIndex(dayIndex);
		if (data != null) {
			// 当天觉醒时间为空或小于0时，尝试使用第二天的数据
			if (data.getWakeUpTime() == null
					|| (data.getWakeUpTime() != null && 0 > (data
							.getWakeUpTime().getTime()))) {
				int dayIndex2 = dayIndex + 1;
				BRDailyData data2 = BRDailyData
						.getByDayIndex(dayIndex2);
				if (data2 != null) {
					if (data2.getGoBedTime() != null
							&& (0 >= data2.getGoBedTime().getTime())) {
						data = data2;
					}
				}
			}

			StringBuilder sb = new StringBuilder();
			sb.append(TimeUtil.formatDateByYMDHMLong(currentDate));
			// In sleep mode the description is left empty when the bed or wake-up time is missing.
			if (sleepMode) {
				int sleepCount = data.getSleepTimeCount();
				int deepCount = data.getDeepSleepTime();

				String desc = "";
				// getMinutes reads only the minute field of each time, not the minutes since
				// midnight.
				if (data.getGoBedTime() != null && data.getWakeUpTime() != null) {
					desc = TextUtil.getJokeText(
							data.getGoBedTime().getMinutes(), data
									.getWakeUpTime().getMinutes(), sleepCount);
				}

				sb.append(String.format(activity.getResources()
						.getString(R.string.graphic_sel_share_sleep),
						TimeUtil.getHourFromMinuteCount(sleepCount),
						TimeUtil.getMinuteFromMinuteCount(sleepCount),
						TimeUtil.getHourFromMinuteCount(deepCount),
						TimeUtil.getMinuteFromMinuteCount(deepCount), desc));
			} else {
				int calorie = data.getCalorieCount();
				int type = TextUtil.getWeekBurnDescType(calorie);
				int stepCount = data.getStepCount();
				double distance = data.getDistanceCount();
				StringBuilder sb2 = new StringBuilder();
				sb2.append(TextUtil.getWeekBurnDescValue(type,
						calorie)).append(
						TextUtil.getWeekBurnDescText(
								activity, type));
				sb.append(String.format(
						activity.getResources().getString(
								R.string.graphic_sel_share_sport, stepCount,
						Utils.formatDecimal(distance), calorie, sb2.toString())));
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	/**
	 * 切换按钮.
	 * 
	 * @param view
	 */
	public void OnShowTypeButtonClick(View view) {
		// Flips between the two show types, then redraws with selection time 0.
		if (showType == ShowType.SUMMARYINFO) {
			showType = ShowType.LISTDETAIL;
		} else {
			showType = ShowType.SUMMARYINFO;
		}
		updateSummaryVisibility();
		refreshControls(0);
	}

	/** 后退事件处理. **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Closes the screen with the slide-down animation, and the key is still passed to the
			// superclass afterwards.
			OnPreesBackButton(null);
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 监听滑动时间修改.
	 * 
	 * @param dayIndex
	 * @param hoursAndMins
	 */
	@Override
	public void onTimeSelected(int dayIndex, int hoursAndMins) {
		// When the chart crosses into another day, the header shows today's label or the MM-DD
		// date, and that day's records are reloaded before the index is looked up.
		if (this.dayIndex != dayIndex) {
			this.dayIndex = dayIndex;

			if (TimeUtil.getCurrentDay() == this.dayIndex) {
				dateTextView.setText(R.string.home_today);
			} else {
				dateTextView.setText(TimeUtil
						.formatDateByMMDD(TimeUtil.parseDateFromDayIndex(this.dayIndex)));
			}

			detailDataList = braceletDetailMediator
					.getDetailData(this.dayIndex, userId);
			refreshControls(hoursAndMins);
		}

		int index = findIndexAt(detailDataList, hoursAndMins);
		// Work is done only when the matched record changes, so small moves inside one record cost
		// nothing.
		if (index != currentDataIndex) {
			currentDataIndex = index;

			if (index > -1) {
				lastDataIndex = index;
				BRDetailData data = detailDataList
						.get(currentDataIndex);
				chartControl.setSelectedData(data);
				if (showType == ShowType.LISTDETAIL) {
					listControl.setSelectedPosition(currentDataIndex);
				}

				// The selected record's sleep flag can switch the screen between sleep and sport
				// mode.
				updateSleepMode(data.isSleep(), hoursAndMins);
			} else {
				// No record covers this time, so the pages are redrawn and the chart selection is
				// cleared, while lastDataIndex keeps its old value.
				refreshControls(hoursAndMins);
				chartControl.setSelectedData(null);
			}
		}
	}

	/**
	 * 滑动列表处理.
	 * 
	 * @param selIndex
	 */
	@Override
	public void onDaySelected(int selIndex) {
		Log.i("DetailGraphicActivity", "selIndex," + selIndex);

		// selIndex is the list's first visible row, and it must be a valid index into
		// detailDataList.
		BRDetailData data = detailDataList
				.get(selIndex);
		chartControl.scrollToData(data);
	}

	private void initViews() {
		graphScrollView = (GraphScrollView) findViewById(R.id.gScrollView);
		dateTextView = (TextView) findViewById(R.id.dateTextView);
		chartControl = (DetailChartControl) findViewById(R.id.detailChartControl);
		viewPager = (ViewPager) findViewById(R.id.viewpager_detail);
		// Green tab indicator with no full underline; the text spacing is given in pixels.
		PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.pagertab);
		pagerTabStrip.setTabIndicatorColor(Color.GREEN);
		pagerTabStrip.setDrawFullUnderline(false);// 是否绘制完整下划线
		pagerTabStrip.setTextSpacing(50);// 标签内文本间距

		// 将要分页显示的View装入数组中
		LayoutInflater mLi = LayoutInflater.from(this);

		View summaryView = mLi.inflate(R.layout.layout_detail_summary_control, null);
		View listViewControl = mLi.inflate(R.layout.layout_detail_listcontrol, null);

		// 每个页面的view数据
		pageViews = new ArrayList<View>();
		// Page order matters: onPageSelected treats position 0 as the summary page and position 1
		// as the list page.
		pageViews.add(summaryView);
		pageViews.add(listViewControl);

		// 每个页面的Title数据
		pageTitles = new ArrayList<String>();
		pageTitles.add(getResources().getString(R.string.graphic_summary_tip));
		pageTitles.add(getResources().getString(R.string.graphic_detail_tip));

		// These controls live inside the inflated page layouts, not the activity layout, so they
		// are looked up in their page views.
		listControl = (DetailListControl) listViewControl
				.findViewById(R.id.detailListControl);
		sleepSummaryControl = (SleepSummaryControl) summaryView
				.findViewById(R.id.sleepSummaryControl);
		sportSummaryControl = (SportSummaryControl) summaryView
				.findViewById(R.id.sportSummaryControl);

		chartControl.setListener(this);
		listControl.setListener(this);
		// Both controls report back to this activity, which links chart scrolling and list
		// scrolling.
		graphScrollView.setInterceptTouchEvent(true);

		// 页卡滑动效果
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageSelected(int arg0) {
				// The show type follows the selected page: the first page is the summary, the
				// second the detail list.
				if (arg0 == 0) {
		            showType = ShowType.SUMMARYINFO;
				} else {
		            showType = ShowType.LISTDETAIL;
				}
				
				updateSummaryVisibility();
				refreshControls(0);
			}
		});
		
	}

	/**
	 * Only one summary, sleep or sport, is shown at a time, chosen by sleepMode; the list control
	 * is always visible.
	 */
	private void updateSummaryVisibility() {
		if (sleepMode) {
			sleepSummaryControl.setVisibility(View.VISIBLE);
			sportSummaryControl.setVisibility(View.GONE);
		} else {
			sleepSummaryControl.setVisibility(View.GONE);
			sportSummaryControl.setVisibility(View.VISIBLE);
		}

		listControl.setVisibility(View.VISIBLE);

	}

	/**
	 * current is the selection time and is used only by the sleep summary. The list gets a new
	 * adapter on each call and then reselects lastDataIndex.
	 */
	private void refreshControls(int current) {
		// 活动记录的汇总数据信息。
		if (sleepMode) 
			sleepSummaryControl.bindDayAtTime(dayIndex, current);
		else 
			sportSummaryControl.bindDay(dayIndex);

		
		//活动记录的一日的详细数据信息。
		listControl.setDetailData(detailDataList);
		listControl.setSelectedPosition(lastDataIndex);
	}

	private void updateSleepMode(boolean isSleep, int currentTime) {
		// In list mode only the flag changes; the summary redraws on a later refresh.
		if (isSleep != sleepMode) {
			sleepMode = isSleep;
			if (showType == ShowType.SUMMARYINFO) {
				updateSummaryVisibility();
				refreshControls(currentTime);
			}
		}
	}

	/**
	 * Returns the first record in list order whose end, begin plus duration, lies after the time,
	 * and -1 for a null or empty list or when the time is past every end. For example, records
	 * (0,30) and (30,60) at time 45 give index 1. At time 10, a first record (20,5) still matches,
	 * because its end 25 is after 10 even though it begins later.
	 */
	private int findIndexAt(List<BRDetailData> dataList,
			int hoursAndMins) {
		if (dataList == null || dataList.size() <= 0) {
			return -1;
		}
		int index = 0;
		for (BRDetailData data : dataList) {

			int begin = data.getBegin();
			if (begin + data.getDuration() > hoursAndMins) {
				return index;
			}
			index++;
		}
		return -1;
	}

    private ViewPager viewPager;
    private ArrayList<View> pageViews;
    private ArrayList<String> pageTitles;
	
	
	@SuppressWarnings("deprecation")
	PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == pageViews.get(Integer.parseInt(arg1.toString()));
        }
         
        @Override
        public int getCount() {
            return pageViews.size();
        }
         
        @Override
        public void destroyItem(View arg0, int arg1, Object arg2) {
            ((ViewPager)arg0).removeView(pageViews.get(arg1));
        }
         
        @Override
        public Object instantiateItem(View arg0, int arg1) {
            ((ViewPager)arg0).addView(pageViews.get(arg1));
            return arg1;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            // Each title gets two leading spaces and is coloured green across its whole length.
            SpannableStringBuilder ssb = new SpannableStringBuilder("  " + pageTitles.get(position));//在标题前面添加两个空格
            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.GREEN);
            ssb.setSpan(fcs, 0, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ssb;
        }
	};
}
