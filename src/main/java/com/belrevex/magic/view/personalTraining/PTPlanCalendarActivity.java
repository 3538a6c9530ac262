/*
 * Lets the user pick a training start date on a Caldroid calendar and set workday and weekend
 * alarm times, then opens PTPlanSyncActivity with those values and the programme id. onCreate
 * reads the programme id, builds the calendar and calls refreshCalendar, which counts the
 * programme's training days and colours them from today. Each tap on a valid date repeats that
 * colouring from the tapped date through markTrainingDays, which also hands the resulting dates to
 * the shared schedule mediator as alarm dates. A SCHEDULE_CREATED broadcast closes the screen, and
 * onDestroy unregisters the receiver that listens for it.
 */
package com.belrevex.magic.view.personalTraining;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseFragmentActivity;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.VerifyUtil;
import com.belrevex.magic.view.home.HomepageActivity;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PTPlanCalendarActivity extends BaseFragmentActivity{

	/**
	 * Kept so anonymous listeners, where this means the listener, can reach the activity as a
	 * Context.
	 */
	private Context context = this;
	private CaldroidFragment calendarView;
	private CaldroidFragment dialogCalendarView;
	private Button workdayButton;
	private Button weekendButton;
	private Button nextButton;
	/**
	 * Chosen start date; refreshCalendar sets it to now, so it is non-null by the time the next
	 * button can use it.
	 */
	private Calendar selectedDate;
	/**
	 * Both alarm strings stay null until their time picker reports a time, and the next button
	 * refuses to continue while either is empty.
	 */
	private String weekendAlarmTime;
	private String workdayAlarmTime;
	private TextView titleView;
	private ImageButton backButton;
	private PersonalTrainingMediator scheduleMediator;
	private BroadcastReceiver scheduleReceiver;
	/**
	 * Resource colour ids by date for the training days marked from today in refreshCalendar.
	 */
	private HashMap<Date, Integer> dateColors;
	private String programmeId;
	/** how many training days the programme has: refreshCalendar finds it, markTrainingDays uses it */
	private int trainningDayNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pt_calendar);
		
		scheduleMediator = (PersonalTrainingMediator)singletonLocator.getService("scheduleMediator");
		Bundle extras = getIntent().getExtras();
		// getExtras is used without a null check, so this screen must be started with extras
		// holding programmeId.
		programmeId = extras.getString("programmeId");
		setupTitleBar(extras);
		
		
		calendarView = new CaldroidFragment();
		// On recreation the month and settings come from the state saved in onSaveInstanceState
		// under the same key; otherwise the calendar opens on the current month, with
		// Calendar.MONTH shifted by one because it counts from zero.
		if (savedInstanceState != null) {
            calendarView.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
        }else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            args.putInt("month", cal.get(Calendar.MONTH) + 1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("fitAllMonths", false);

            calendarView.setArguments(args);
        }
		
		// Runs before the fragment is attached, so it sets colours the fragment only draws once
		// its view exists.
		refreshCalendar();
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.replace(R.id.calendar1, calendarView);
		t.commit();
		
		final CaldroidListener listener = new CaldroidListener() {
			
			private HashMap<Date, Integer> colors;

			@Override
			public void onSelectDate(Date date, View view) {
				// Dates earlier than the value TimeUtil rebuilds from the current time are
				// rejected with a toast.
				Date today = TimeUtil.parseDateByYMD(TimeUtil.formatDateByYYMMDD(new Date(System.currentTimeMillis())));
				if(date.getTime() >= today.getTime()){
					Calendar calendar = Calendar.getInstance(); 
					calendar.setTime(date);
					// Resets the previous pick to white with black text before the new one is
					// highlighted.
					if(!calendar.equals(selectedDate) && selectedDate != null){
						calendarView.setBackgroundDrawableForDate(colorDrawable(R.color.white), selectedDate.getTime());
						calendarView.setTextColorForDate(R.color.black, selectedDate.getTime());
					}
					selectedDate = calendar;
					// Besides recolouring, this replaces the alarm dates held by the mediator with
					// those starting at the tapped date.
					colors = markTrainingDays(calendar.getTime());
					calendarView.setBackgroundDrawableForDates(colorDrawables(colors));
					// Applied after the blue days, so the chosen date, which is also the first
					// training day, shows yellow instead of blue.
					calendarView.setBackgroundDrawableForDate(colorDrawable(R.color.yellow), selectedDate.getTime());
					calendarView.setTextColorForDate(R.color.white, selectedDate.getTime());
					
					Calendar now = Calendar.getInstance();
					now.add(Calendar.DATE, 0);
					
					// Today keeps its purple mark unless it is the chosen date, which stays
					// yellow.
					if (!TimeUtil.isSameDate(selectedDate.getTime(),now.getTime())) {
						calendarView.setBackgroundDrawableForDate(colorDrawable(R.color.puper), now.getTime());
					}
					// Moves the calendar to the date six days later; picking the 28th of a 30-day
					// month, for example, brings the next month into view.
					calendarView.moveToDate(TimeUtil.afterDate(calendar.getTime(), 6));
					calendarView.refreshView();
				}else{
					Toast.makeText(context, "不能设置此日期！", Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onChangeMonth(int month, int year) {
				
			}

			@Override
			public void onLongClickDate(Date date, View view) {
				
			}

			@Override
			public void onCaldroidViewCreated() {
				// Redraws once the view exists so colours set before it was created appear.
				calendarView.refreshView();
			}
		};
		
		// Setup listener
        calendarView.setCaldroidListener(listener);
		
		workdayButton = (Button)findViewById( R.id.workday );
		workdayButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TimePickerFragment fragment = new TimePickerFragment();
				fragment.setTimeButton(workdayButton);
				fragment.show(getSupportFragmentManager(), "timePicker");
				// The picker reports its time through this listener; the value is only stored
				// here, and the next button checks it.
				fragment.setListener(new TimeSelectListener() {
					@Override
					public void onTimeSelected(String time) {
						workdayAlarmTime = time;
					}
				});
			}
		});
		
		weekendButton = (Button)findViewById( R.id.weekend );
		weekendButton.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimePickerFragment fragment = new TimePickerFragment();
				fragment.setTimeButton(weekendButton);
				fragment.show(getSupportFragmentManager(), "timePicker");
				fragment.setListener(new TimeSelectListener() {
					@Override
					public void onTimeSelected(String time) {
						weekendAlarmTime = time;
					}
				});
			}
		});
		
		registerScheduleReceiver();

	}
	
	private void setupTitleBar(Bundle extras) {
		// Bundle.getInt gives 0 when the key is absent, so a missing extra behaves like from 0.
		final int from = extras.getInt("from");
		backButton = (ImageButton)findViewById(R.id.back);
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText("选择时间");
		nextButton = (Button)findViewById(R.id.next);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From 0 the screen just closes; from 1 it opens the home page first; other values
				// leave the back button doing nothing.
				switch (from) {
				case 0:
					PTPlanCalendarActivity.this.finish();
					break;
				case 1:
					startActivity(new Intent(context, HomepageActivity.class));
					PTPlanCalendarActivity.this.finish();
				default:
					break;
				}
				
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (VerifyUtil.isEmptyStr(weekendAlarmTime) || VerifyUtil.isEmptyStr(workdayAlarmTime)) {
					ToastHelper.showToast("还没有选择时间!", context);
				} else {
					Intent intent = new Intent(context, PTPlanSyncActivity.class);
					// selectedDate is sent as the begin date in the same TimeUtil format used when
					// checking taps.
					intent.putExtra("beginDate", TimeUtil.formatDateByYYMMDD(selectedDate.getTime()));
					intent.putExtra("alermTimeInWorkday", workdayAlarmTime);
					intent.putExtra("alermTimeInWeekend", weekendAlarmTime);
					intent.putExtra("programmeId", programmeId);
					startActivity(intent);
				}
			}
		});
	}
	
	/** Caldroid takes a drawable for a date's background: one of the given colour. */
	private Drawable colorDrawable(int colorRes) {
		return new ColorDrawable(getResources().getColor(colorRes));
	}

	/**
	 * Builds one new ColorDrawable per date from a map of colour resource ids, the form Caldroid
	 * takes for many dates at once.
	 */
	private HashMap<Date, Drawable> colorDrawables(HashMap<Date, Integer> colors) {
		HashMap<Date, Drawable> drawables = new HashMap<Date, Drawable>();
		for (Date date : colors.keySet()) {
			drawables.put(date, colorDrawable(colors.get(date)));
		}
		return drawables;
	}

	/**
	 * The programme's training days from the start date, each coloured blue, which become the
	 * alarm dates: every second day, so with 3 training days the start plus 0, 2 and 4.
	 */
	private HashMap<Date, Integer> markTrainingDays(Date start) {
		HashMap<Date, Integer> colors = new HashMap<Date, Integer>();
		// Runs twice the day count and keeps even offsets, so n training days give n dates; with
		// zero days the map and the alarm list are empty.
		for (int i = 0; i < trainningDayNum * 2; i++) {
			if (i % 2 == 0) {
				colors.put(TimeUtil.afterDate(start, i), R.color.blue);
			}
		}
		// Copied from HashMap keys, so the alarm dates reach the mediator in no particular order.
		ArrayList<Date> alarmDates = new ArrayList<Date>();
		for (Date tmpDate : colors.keySet()) {
			alarmDates.add(tmpDate);
		}
		scheduleMediator.setAlarmDates(alarmDates);
		return colors;
	}

	private void refreshCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 0);
        Date date = calendar.getTime();
        // Today is marked purple with white text as the base look for the current date.
        selectedDate = calendar;
        if (calendarView != null) {
        	calendarView.setBackgroundDrawableForDate(colorDrawable(R.color.puper), date);
        	calendarView.setTextColorForDate(R.color.white, date);
        }
        Calendar startCal = Calendar.getInstance();
        startCal.add(Calendar.DATE, -3);
        Date startDate = startCal.getTime();
        Calendar endCal = Calendar.getInstance();
        endCal.add(Calendar.DATE, 4);
        Date endDate = endCal.getTime();
        
        Calendar nowCal = Calendar.getInstance();
        if(!nowCal.equals(selectedDate) && selectedDate != null){
        	calendarView.setBackgroundDrawableForDate(colorDrawable(R.color.white), selectedDate.getTime());
        	calendarView.setTextColorForDate(R.color.black, selectedDate.getTime());
		}
        // 生成计划期间计划的闹钟的颜色
        List<Programme> programmeList = scheduleMediator.getProgrammes();
        // Stays 0 when no programme matches the id, leaving the calendar with no blue days and the
        // mediator with no alarm dates.
        trainningDayNum = 0;
        for (int i = 0; i < programmeList.size(); i++) {
        	if (programmeList.get(i).getId().equals(programmeId)) {
        		trainningDayNum = programmeList.get(i).getTrainingDayList().size();
        		break;
        	}
        }
        // The default start date is the current moment, so the first marked training day is today.
        selectedDate = nowCal;
        dateColors = markTrainingDays(nowCal.getTime());

        calendarView.setBackgroundDrawableForDates(colorDrawables(dateColors));
        
        // Yellow on the start date overrides the purple set for today, since on first load they
        // are the same day.
        calendarView.setBackgroundDrawableForDate(colorDrawable(R.color.yellow), selectedDate.getTime());
        calendarView.setTextColorForDate(R.color.white, selectedDate.getTime());
	}
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (calendarView != null) {
            // Saved under the key onCreate restores from when the activity is rebuilt.
            calendarView.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
        }

        if (dialogCalendarView != null) {
            dialogCalendarView.saveStatesToKey(outState, "DIALOG_CALDROID_SAVED_STATE");
        }

    }
	
	private void registerScheduleReceiver() {

		IntentFilter intentFilter = new IntentFilter(
				"com.belrevex.magic.action.SCHEDULE_CREATED");

		// Any SCHEDULE_CREATED broadcast closes this screen, whatever its extras.
		scheduleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				PTPlanCalendarActivity.this.finish();
			}
		};

		registerReceiver(scheduleReceiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because the receiver is only created at the end of onCreate.
		if (scheduleReceiver != null) {
			unregisterReceiver(scheduleReceiver);
		}
	}
}
