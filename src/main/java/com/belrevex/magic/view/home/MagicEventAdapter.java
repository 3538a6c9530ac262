/*
 * Feeds a home-screen list of MagicEvent rows and draws each one as either a short private-text
 * row or a chart row. A chart row has an icon, one or two count/unit pairs, a time label and a
 * StickChart. For each event, the daily record for its day index is looked up once and kept in a
 * list parallel to the events, so getView can read brDailyDatas.get(position);
 * notifyDataSetChanged rebuilds that list. getView recycles rows through a shared holder field and
 * a viewChanged flag, then fills the chart through makeSportGraph or makeSleepGraph and fades it
 * in. getTimeDisplay turns the event time into a relative label.
 */
package com.belrevex.magic.view.home;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.limc.androidcharts.a.b;
import cn.limc.androidcharts.view.StickChart;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.model.braceletdata.BRSportData;
import com.belrevex.magic.model.braceletdata.Stick;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MagicEventAdapter extends BaseAdapter {

	private final static String TAG = "MagicEventAdapter";
	/**
	 * Events shown in the list; this list and brDailyDatas must keep the same length and order,
	 * because rows index both of them by position.
	 */
	private List<MagicEvent> magicEvents;
	private Context context;
	/**
	 * Holder of the row most recently inflated or recycled; getView fills whichever holder this
	 * field points at when its switch runs.
	 */
	private MagicEventItemHolder holder;
	private List<BRDailyData> brDailyDatas;
	int userId;
	/**
	 * Set after a private row is built, so the next getView inflates a fresh chart row instead of
	 * trusting convertView.
	 */
	boolean viewChanged;

	public MagicEventAdapter(Context context, List<MagicEvent> magicEvents,
			PersonalTrainingMediator personalTrainingMediator) {
		this.context = context;
		this.magicEvents = magicEvents;

		// 预先取出每条事件对应的日数据
		brDailyDatas = new ArrayList<BRDailyData>();
		// One lookup per event, in event order, so index i here pairs with magicEvents.get(i).
		for (int i = 0; i < magicEvents.size(); i++) {
			brDailyDatas
					.add(BRDailyData.getByDayIndex(magicEvents.get(i).getDayIndex()));
		}
		Logger.info(TAG, "magicEvents.size = "+magicEvents.size());
		userId = MainApplication.getInstance().userId;
	}

	@Override
	public int getCount() {
		return magicEvents.size();
	}

	@Override
	public Object getItem(int position) {
		return magicEvents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		Logger.info(TAG, "getView: position = " + position);
		final MagicEvent magicEvent = magicEvents.get(position);

		// 私密类型会换成其他布局，此时不能重用convertView
		if (convertView == null || viewChanged) {
			// Cleared here, so only the call straight after a private row is forced to inflate.
			viewChanged = false;
			view = InitConvertViewHolder();
		}else{
			view = convertView;
			holder = (MagicEventItemHolder)view.getTag();
			// A recycled view with no tag, such as a private row, is inflated again, so the holder
			// used below is not null.
			if(holder == null){
				view = InitConvertViewHolder();
			}
		}

		// Loaded on every call, so each chart row gets its own fade-in animation object.
		AlphaAnimation aa = (AlphaAnimation) AnimationUtils.loadAnimation(
				context, R.anim.event_fade_in);

		switch (magicEvent.getEventType().code()) {
		case 7: // private
			// Replaces the view prepared above with the private layout, which carries no holder
			// tag; setting viewChanged makes the following call inflate a chart row again.
			viewChanged = true;
			view = LayoutInflater.from(context).inflate(R.layout.feed_moment_private_partial_v2, null);
			TextView privateText = (TextView) view.findViewById(R.id.feed_private);
			privateText.setText(magicEvent.getContent());
			break;

		// Step row: it uses one count/unit pair, and the second pair is blanked because a recycled
		// row may still show hours and minutes from a sleep row.
		case 8:
			BRDailyData sportDailyData = brDailyDatas.get(position);
			holder.iconImageView.setImageResource(R.drawable.home_icon_sport);
			holder.infoTextview.setText(context.getString(R.string.graphic_sport_tip));
			holder.countTexView1.setText(String.valueOf(sportDailyData.stepCount));
			holder.unitTexView1.setText(context.getString(R.string.unit_step));
			holder.countTexView2.setText("");
			holder.unitTexView2.setText("");
			holder.timeTextView.setText(getTimeDisplay(magicEvent.getTime()));
			makeSportGraph(holder.stickchart, sportDailyData);
			holder.stickchart.startAnimation(aa);
			break;

		// Sleep row: sleepTimeCount is a minute total that TimeUtil splits into an hour part and a
		// minute part, shown as two count/unit pairs.
		case 9: // sleep
			BRDailyData sleepDailyData = brDailyDatas.get(position);
			holder.iconImageView.setImageResource(R.drawable.home_icon_sleep);
			holder.infoTextview.setText(context.getString(R.string.graphic_sleep_tip));
			holder.countTexView1.setText(String.valueOf(TimeUtil.getHourFromMinuteCount(sleepDailyData.sleepTimeCount)));
			holder.unitTexView1.setText(context.getString(R.string.unit_hour));
			holder.countTexView2.setText(String.valueOf(TimeUtil.getMinuteFromMinuteCount(sleepDailyData.sleepTimeCount)));
			holder.unitTexView2.setText(context.getString(R.string.unit_minute));
			holder.timeTextView.setText(getTimeDisplay(magicEvent.getTime()));
			makeSleepGraph(holder.stickchart, sleepDailyData);
			holder.stickchart.startAnimation(aa);
			break;
		}
		return view;
	}

	/**
	 * Inflates the chart-row layout, stores its child views in a new holder assigned to the shared
	 * field, and tags the view with that holder so a recycled row can recover it.
	 */
	private View InitConvertViewHolder() {
		View view = LayoutInflater.from(context).inflate(R.layout.feed_moment_bracelet_v2, null);
		holder = new MagicEventItemHolder();
		holder.iconImageView = (ImageView) view.findViewById(R.id.iconImageView);
		holder.infoTextview = (TextView) view.findViewById(R.id.infoTextview);
		holder.countTexView1 = (TextView) view.findViewById(R.id.countTexView1);
		holder.unitTexView1 = (TextView) view.findViewById(R.id.unitTexView1);
		holder.countTexView2 = (TextView) view.findViewById(R.id.countTexView2);
		holder.unitTexView2 = (TextView) view.findViewById(R.id.unitTexView2);
		holder.stickchartLayout = (LinearLayout) view.findViewById(R.id.stickchartLayout);
		holder.stickchart = (StickChart) view.findViewById(R.id.stickchart);
		holder.timeTextView = (TextView) view.findViewById(R.id.timeTextView);
		view.setTag(holder);
		return view;
	}

	/**
	 * Converts the day's sleep sticks into b entries, configures the chart and hands it the
	 * entries. It then scans them for the values 2400, 1600 and 800 to choose the colour set. With
	 * no sticks, nine zero entries labelled hourly from 22:00 to 06:00 are used instead.
	 */
	private void makeSleepGraph(StickChart stickChart, BRDailyData sleepDailyData) {
		List<Double> graphdata = new ArrayList<Double>();
		List<b> stickList = new ArrayList<b>();
		stickChart.invalidate();

		List<Stick> sticks = sleepDailyData.getSleepStickList();
		// 判断是否睡眠数据为空
		if (sticks.size() != 0) {
			// 将Stick类型转化为b类型
			for (int i = 0; i < sticks.size(); i++) {
				Stick sc;
				sc = sticks.get(i);
				double dou_high = sc.getHigh();
				double dou_low = sc.getLow();
				String date = sc.getDate();
				// 最后一条数据的时间点取起床时间
				if (i == sticks.size() - 1) {
					// Only the label changes for this stick; its high and low values are kept, and
					// the wakeUpTime minutes value is formatted by TimeUtil.
					date = TimeUtil.formatTimeFromMinuteCount(sleepDailyData.wakeUpTime.getMinutes());
				}
				stickList.add(new b(dou_high, dou_low, date));
			}
		} else {
			// 如果数据为空，生成默认的空白数据
			List<b> nullStick = new ArrayList<b>();
			nullStick.add(new b(0, 0, "22:00"));
			nullStick.add(new b(0, 0, "23:00"));
			nullStick.add(new b(0, 0, "00:00"));
			nullStick.add(new b(0, 0, "01:00"));
			nullStick.add(new b(0, 0, "02:00"));
			nullStick.add(new b(0, 0, "03:00"));
			nullStick.add(new b(0, 0, "04:00"));
			nullStick.add(new b(0, 0, "05:00"));
			nullStick.add(new b(0, 0, "06:00"));
			stickList.addAll(nullStick);

		}

		stickChart.h(1.0f);
		stickChart.a(Color.LTGRAY);
		stickChart.b(Color.LTGRAY);

		stickChart.d(Color.GRAY);
		stickChart.c(Color.GRAY);

		stickChart.g(Color.LTGRAY);
		stickChart.h(Color.WHITE);
		stickChart.i(Color.WHITE);
		stickChart.j(Color.parseColor("#087bc4"));

		stickChart.b(-50.0f);
		stickChart.c(1.0f);
		stickChart.a(-15.0f);

		// This two-colour array and the colour set at 196 stay in effect only when the scan below
		// finds no entry whose a() is 2400, 1600 or 800, because none of the seven branches then
		// match.
		stickChart.a(new int[] { Color.parseColor("#087bc4"),
				Color.parseColor("#30c3f9"), });

		stickChart.k(stickList.size());
		stickChart.e(2);
		stickChart.f(1);

		stickChart.f(2000.0f);
		stickChart.g(0.0f);
		stickChart.a(false);
		stickChart.b(false);
		stickChart.d(false);
		stickChart.c(false);
		stickChart.e(false);
		stickChart.g(false);
		stickChart.f(false);

		
		stickChart.setBackgroundColor(Color.alpha(0));

		// Entries are passed to the chart before the flag scan, so the colour calls below run
		// after the data is set.
		stickChart.c(stickList);

		int deep = 0;
		int light = 0;
		int wake = 0;

		// 判断是否有深睡、浅睡和清醒的状态值
		for (int i = 0; i < stickList.size(); i++) {

			// Each flag records presence only: a() equal to 2400 sets deep, 1600 sets light and
			// 800 sets wake, while any other value sets nothing.
			if (stickList.get(i).a() == 2400) {

				deep = 1;

			} else

			if (stickList.get(i).a() == 1600) {

				light = 1;

			} else if (stickList.get(i).a() == 800) {

				wake = 1;

			}

		}

		stickChart.f(2400.0f);

		// 根据深睡、浅睡和清醒的状态值是否存在，选择不同显示 底层线和 底层阴影
		if (deep != 0 && light != 0 && wake != 0) {

			// Deep plus light gets this same three-colour array whether or not wake is present.
			stickChart.j(Color.parseColor("#087bc4"));
			stickChart.a(new int[] { Color.parseColor("#087bc4"),
					Color.parseColor("#30c3f9"), Color.parseColor("#FFAD30") });

		} else if (deep != 0 && light != 0 && wake == 0) {

			stickChart.j(Color.parseColor("#087bc4"));
			stickChart.a(new int[] { Color.parseColor("#087bc4"),
					Color.parseColor("#30c3f9"), Color.parseColor("#FFAD30") });

		} else if (deep != 0 && light == 0 && wake != 0) {

			// Example: entries whose a() values are only 2400 and 800 land here and get a
			// two-colour array made of the first and third colours.
			stickChart.j(Color.parseColor("#087bc4"));
			stickChart.a(new int[] { Color.parseColor("#087bc4"),
					Color.parseColor("#FFAD30") });

		} else if (deep == 0 && light != 0 && wake != 0) {

			stickChart.j(Color.parseColor("#30c3f9"));
			stickChart.a(new int[] { Color.parseColor("#30c3f9"),
					Color.parseColor("#FFAD30") });

		} else if (deep != 0 && light == 0 && wake == 0) {

			stickChart.j(Color.parseColor("#087bc4"));
			stickChart.a(new int[] { Color.parseColor("#087bc4") });

		} else if (deep == 0 && light != 0 && wake == 0) {

			stickChart.j(Color.parseColor("#30c3f9"));
			stickChart.a(new int[] { Color.parseColor("#30c3f9") });

		} else if (deep == 0 && light == 0 && wake != 0) {

			stickChart.j(Color.parseColor("#FFAD30"));
			stickChart.a(new int[] { Color.parseColor("#FFAD30") });

		}

	}
	
	
/**
 * Builds one b entry for each hour from 0 to 23 from the day's sport data, counting a missing hour
 * as zero steps, then configures the chart and passes it the copied list.
 */
private void makeSportGraph(StickChart stickChart, BRDailyData sportDailyData){
	  
	  List<b> stickList =  new ArrayList<b>();
	  
	  List<b> finalGraphdata = new ArrayList<b>();
	  stickChart.invalidate();
	  int stepCount;
	  for(int i=0; i<24; ++i){
		  BRSportData sport = sportDailyData.getSportDataByTimeIndex(i);
		  if(sport==null){
			  stepCount = 0;
	  	 }else{
	  		 stepCount = sport.stepCount;
	  	 }
		  
		 // Labels are zero-padded: i = 7 gives "07:00" and i = 13 gives "13:00".
		 stickList.add(new b(stepCount, i, (i<10?"0":"")+i+":00"));
	  }
	  // finalGraphdata is a separate list holding the same entry objects as stickList, in the same
	  // order.
	  for(int i=0; i<stickList.size();++i){
		   finalGraphdata.add(stickList.get(i));
	  }
	  
			stickChart.h(0.4f);
			stickChart.a(Color.LTGRAY);
			stickChart.b(Color.LTGRAY);

			stickChart.d(Color.GRAY);
			stickChart.c(Color.GRAY);

			stickChart.g(Color.LTGRAY);
			stickChart.h(Color.WHITE);
			stickChart.i(Color.WHITE);
			stickChart.j(Color.rgb(107, 154, 9));

			stickChart.b(-50.0f);
			stickChart.c(1.0f);
			stickChart.a(-15.0f);
			
			stickChart.a(new int[] { Color.rgb(243, 45, 12), 
									 Color.rgb(245, 178, 39),
									 Color.rgb(247, 202, 63),
					});

			stickChart.k(stickList.size());
			stickChart.e(2);
			stickChart.f(1);

			stickChart.f(5000.0f);
			stickChart.g(0.0f);
			stickChart.a(false);
			stickChart.b(false);
			stickChart.d(false);
			stickChart.c(false);
			stickChart.e(false);
			stickChart.g(false);
			stickChart.f(false);
			
			
			
			stickChart.setBackgroundColor(Color.alpha(0));
			stickChart.c(finalGraphdata);
	}

	/**
	 * Chooses a label by comparing the event time with now. The same date gives TimeUtil's
	 * hour-minute format, and yesterday or the day before puts a localized word before that
	 * format. Anything else gets the full date-and-time format.
	 */
	private String getTimeDisplay(long timeMillis) {
		if (TimeUtil.isSameDate(new Date(), new Date(timeMillis))) {
			return TimeUtil.formatDateByHM(new Date(timeMillis));
		} else if (TimeUtil.isYesterday(new Date(), new Date(timeMillis))) {
			return context.getString(R.string.home_yesterday)
					+ TimeUtil.formatDateByHM(new Date(timeMillis));
		} else if (TimeUtil.isTheDayBeforeYesterday(new Date(), new Date(timeMillis))) {
			return context.getString(R.string.home_thedaybeforeyesterday)
					+ TimeUtil.formatDateByHM(new Date(timeMillis));
		} else {
			return TimeUtil.formatDateByYMDHM(new Date(timeMillis));
		}
	}
	
	/**
	 * Rebuilds brDailyDatas from the current events after notifying the base adapter. Callers that
	 * add or remove events must call this, or brDailyDatas.get(position) in getView can read the
	 * wrong day or run past the end.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		Logger.info(TAG, "notifyDataSetChanged");
		brDailyDatas.clear();
		for (int i = 0; i < magicEvents.size(); i++) {
			brDailyDatas.add(BRDailyData.getByDayIndex(magicEvents.get(i).getDayIndex()));
		}
	}
	
	
	/**
	 * Cached child views of one chart row, stored as that row view's tag.
	 */
	class MagicEventItemHolder {
		ImageView iconImageView;
		TextView infoTextview;
		TextView countTexView1;
		TextView unitTexView1;
		TextView countTexView2;
		TextView unitTexView2;
		StickChart stickchart;
		LinearLayout stickchartLayout;
		TextView timeTextView;
	}


}
