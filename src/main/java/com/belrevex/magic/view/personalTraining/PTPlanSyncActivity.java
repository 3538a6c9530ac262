/*
 * Turns a chosen programme, a start date and two "HH:mm" reminder times from the launching intent
 * into a saved training schedule when the create button is tapped. The create handler saves the
 * schedule and a social event, then gives the schedule to the shared personal-training mediator.
 * It next registers system alarms for each date the mediator returns and opens the plan detail
 * screen. A web panel in the layout can be shown and hidden, and a back press closes that panel
 * first if it is open. loadExtras must run in onCreate before any handler reads the stored
 * strings.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.dao.MagicEventDao;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.model.social.MagicEventType;
import com.belrevex.magic.model.social.UserStatus;
import com.belrevex.magic.receiver.PTPlanAlarmReceiver;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.guide.BuyingGuideActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 健身计划--时间同步.
 */
public class PTPlanSyncActivity extends BaseActivity {
    /**
     * Shared mediator looked up by name from the service locator. The create handler stores the
     * new schedule in it, and scheduleAlarms reads alarm dates from the same instance.
     */
    private PersonalTrainingMediator scheduleMediator;
    private ImageButton backButton;
    private Button syncButton;
    private Button createButton;
    private TextView titleView;
    /**
     * These four strings come from intent extras: beginDate is parsed as year-month-day, and the
     * two alarm times are "HH:mm" strings that are later split on the colon.
     */
    private String programmeId;
    private String beginDate;
    private String alarmTimeInWorkingDay;
    private String alarmTimeInWeekend;
    /**
     * Holds the activity so the anonymous listeners can pass it where a Context is needed.
     */
    private Context context = this;
    private Schedule schedule;
    private RelativeLayout lepaoHomepageRelativeLayout;
    private Button closeLepaoHomepageButton;
    private WebView wv;
    /**
     * True while the web panel is visible; onBackPressed uses it to decide whether back closes the
     * panel or the screen.
     */
    private boolean isLepaoHomepageShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_plan_list_sync);

        scheduleMediator = (PersonalTrainingMediator) singletonLocator
                .getService("scheduleMediator");

        // Must come before the listeners are set, because every handler below reads the fields it
        // fills.
        loadExtras();

        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PTPlanSyncActivity.this.finish();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("同步");

        syncButton = (Button) findViewById(R.id.next);
        syncButton.setText("同步");
        syncButton.setVisibility(View.VISIBLE);
        syncButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("温馨提示");
                builder.setMessage("请插入手环");
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent i = new Intent(context,
                                        BuyingGuideActivity.class);
                                startActivity(i);
                            }
                        });
                builder.setNegativeButton("取消", null);
                builder.show();

            }
        });

        createButton = (Button) findViewById(R.id.next);
        createButton.setText("创建");
        createButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int userId = MainApplication.getInstance().userId;
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("userId", userId + "");

                // The begin date is parsed at midnight, and its epoch millis become the schedule's
                // begin time.
                Date d = TimeUtil.parseDateByYMD(beginDate);
                paramMap.put("beginDate", String.valueOf(d.getTime()));
                paramMap.put("programmeId", programmeId);

                // Joining the begin date and a time such as "07:30" with a space gives the first
                // reminder instant. It is kept as a millis string for the parameter map and turned
                // back into a long with Long.valueOf for the schedule.
                String beginDateInMS = String.valueOf(TimeUtil
                        .parseDateByYMDHM(
                                beginDate + " " + alarmTimeInWorkingDay)
                        .getTime());
                String beginDateInMS2 = String.valueOf(TimeUtil
                        .parseDateByYMDHM(beginDate + " " + alarmTimeInWeekend)
                        .getTime());
                paramMap.put("alermTimeInWorkingDay", beginDateInMS);
                paramMap.put("alermTimeInWeekend", beginDateInMS2);

                schedule = new Schedule();
                schedule.setProgrammeId(programmeId);
                schedule.setBeginTime(d.getTime());
                schedule.setAlermTimeInWorkingDay(Long.valueOf(beginDateInMS));
                schedule.setAlermTimeInWeekend(Long.valueOf(beginDateInMS2));
                // New schedules start at status 0; the time keeper screen later writes 1 when a
                // schedule is abandoned and 2 when it is finished.
                schedule.setStatus(0);
                schedule.setCreateTime(System.currentTimeMillis());

                // The row id returned by the insert becomes the schedule's string id; the time
                // keeper parses it back with Integer.valueOf.
                int id = ScheduleDao.getInstance().insert(schedule, userId);
                schedule.setId(id + "");
                // An empty execution list lets later screens append sessions without a null check.
                schedule.setExcutionList(new ArrayList<Excution>());

                // Stored in the mediator before scheduleAlarms runs, since that method asks the
                // same mediator for its alarm dates.
                scheduleMediator.setSchedule(schedule);

                MagicEvent magicEvent = new MagicEvent();
                magicEvent.setTime(schedule.getCreateTime());
                magicEvent.setEventType(MagicEventType.privateteach1);
                magicEvent.setCreater(MainApplication.getInstance().userId);
                magicEvent.setCreaterStatus(UserStatus.UserEnd);
                magicEvent.setContent("您成功地创建了一个私教.");

                MagicEventDao.getInstance().insert2(magicEvent);

                scheduleAlarms();

                ToastHelper.showToast("健身计划创建成功！", context);

                // Announces the new schedule with a broadcast so that any registered receiver can
                // react.
                sendBroadcast(new Intent(
                        "com.belrevex.magic.action.SCHEDULE_CREATED"));

                Intent intent = new Intent(context,
                        PTPlanDetailActivity.class);
                startActivity(intent);
                // Finishing here keeps this screen out of the back stack behind the detail screen.
                finish();
            }
        });

        Button b = (Button) findViewById(R.id.btn_buy_now);
        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The page is reloaded on every tap, but the panel layout is only looked up and
                // shown when it is hidden. The close handler and onDestroy depend on that lookup
                // having happened.
                wv.loadUrl("http://www.brand-home.example");
                if (!isLepaoHomepageShown) {
                    lepaoHomepageRelativeLayout = (RelativeLayout) findViewById(R.id.rl_lepao_homepage);
                    lepaoHomepageRelativeLayout.setVisibility(View.VISIBLE);
                    isLepaoHomepageShown = true;
                }
            }
        });

        wv = (WebView) findViewById(R.id.wv_lepao_homepage);

        closeLepaoHomepageButton = (Button) findViewById(R.id.btn_close_lepao_homepage);
        closeLepaoHomepageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                lepaoHomepageRelativeLayout.setVisibility(View.GONE);
                isLepaoHomepageShown = false;
                // Passing true also deletes the WebView's disk cache, not just memory.
                wv.clearCache(true);
            }
        });
    }

    /**
     * The launching intent must carry extras, or getExtras returns null and the first getString
     * throws. The key spellings here must match the sender's.
     */
    private void loadExtras() {
        Bundle extras = getIntent().getExtras();
        programmeId = extras.getString("programmeId");
        beginDate = extras.getString("beginDate");
        alarmTimeInWorkingDay = extras.getString("alermTimeInWorkday");
        alarmTimeInWeekend = extras.getString("alermTimeInWeekend");

    }

    /**
     * 设置系统闹钟：注册闹钟和启动闹钟.
     */
    private void scheduleAlarms() {
        // Each time must be "HH:mm" with integer parts, for example "07:30" gives hour 7 and
        // minute 30. Any other shape throws while parsing.
        String[] arr = alarmTimeInWorkingDay.split(":");
        int hourInWorkday = Integer.parseInt(arr[0]);
        int minutesInWorkday = Integer.parseInt(arr[1]);

        arr = alarmTimeInWeekend.split(":");
        int hourInWeekend = Integer.parseInt(arr[0]);
        int minutesInWeekend = Integer.parseInt(arr[1]);

        List<Date> alarmDates = scheduleMediator.getAlarmDates();
        // Sorted in place so that index i follows date order; the same index picks the alarm ids
        // and is stored as each alarm's num.
        Collections.sort(alarmDates);

        // One Calendar is reused for every date. setTime resets the day on each pass before the
        // hour and minute are overwritten.
        Calendar cal = Calendar.getInstance();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < alarmDates.size(); i++) {
            Date d = alarmDates.get(i);
            cal.setTime(d);

            // Weekend dates get the weekend time and all other dates get the working-day time.
            if (TimeUtil.isWeekend(d)) {
                cal.set(Calendar.HOUR_OF_DAY, hourInWeekend);
                cal.set(Calendar.MINUTE, minutesInWeekend);
            } else {
                cal.set(Calendar.HOUR_OF_DAY, hourInWorkday);
                cal.set(Calendar.MINUTE, minutesInWorkday);
            }
            // Clearing seconds and millis puts each alert exactly on the minute.
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // 注册提前一小时的闹钟
            Alarm oneHourBeforeAlarm = new Alarm();
            oneHourBeforeAlarm.setType(0);
            // One hour is 3,600,000 ms, so a 07:30 reminder gives a pre-alarm at 06:30.
            oneHourBeforeAlarm.setAlertTime(cal.getTimeInMillis() - 60 * 60
                    * 1000);
            oneHourBeforeAlarm.setNum(i);
            // Ids come from static arrays by position, so there must not be more alarm dates than
            // array entries. Each id is also the PendingIntent request code, which keeps the
            // alarms distinct.
            oneHourBeforeAlarm.setAlarmId(Alarm.oneHourIds[i]);
            AlarmDao.getInstance().insertAlarm(oneHourBeforeAlarm);

            Intent intent = new Intent(this, PTPlanAlarmReceiver.class);
            intent.putExtra("type", 0);
            intent.putExtra("alarmId", oneHourBeforeAlarm.getAlarmId());
            // FLAG_CANCEL_CURRENT replaces any pending intent already registered with the same
            // request code, so re-running this replaces rather than duplicates.
            PendingIntent operation = PendingIntent.getBroadcast(
                    this,oneHourBeforeAlarm.getAlarmId(), intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    oneHourBeforeAlarm.getAlertTime(), operation);

            // 注册私教闹钟
            Alarm alarm = new Alarm();
            // Type 1 marks the on-time training alarm, while type 0 above marks the one-hour
            // reminder; the receiver gets the type and id as extras.
            alarm.setType(1);
            alarm.setAlertTime(cal.getTimeInMillis());
            alarm.setNum(i);
            alarm.setAlarmId(Alarm.timeUpIds[i]);
            alarm.setNotificationStatus(1);
            AlarmDao.getInstance().insertAlarm(alarm);

            intent = new Intent(this, PTPlanAlarmReceiver.class);
            intent.putExtra("type", 1);
            intent.putExtra("alarmId", alarm.getAlarmId());
            operation = PendingIntent.getBroadcast(this, alarm.getAlarmId(),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getAlertTime(),
                    operation);

            Log.i("PTPlanSyncActivity", "一小时提醒时间："
                    + new Date(oneHourBeforeAlarm.getAlertTime()).toString()
                    + ", num = " + oneHourBeforeAlarm.getNum() + ", alarmId = "
                    + oneHourBeforeAlarm.getAlarmId());
            Log.i("PTPlanSyncActivity", "私教的闹钟时间："
                    + new Date(alarm.getAlertTime()).toString() + ", num = "
                    + alarm.getNum() + ", alarmId = " + alarm.getAlarmId());
        }
        // Shown after the loop even when the mediator returned no dates.
        Toast.makeText(this, "闹钟设置成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // If the web panel is open, back closes it; otherwise back finishes the screen through the
        // back button's handler.
        if (isLepaoHomepageShown) {
            closeLepaoHomepageButton.performClick();
        } else {
            backButton.performClick();
        }
    }

    @Override
    protected void onDestroy() {
        // The panel reference is only set once the buy button has been tapped, hence the null
        // check.
        if (lepaoHomepageRelativeLayout != null) {
            lepaoHomepageRelativeLayout.removeAllViews();
        }
        // The WebView is cleared and destroyed before super.onDestroy so its resources are
        // released with the activity.
        wv.clearCache(true);
        wv.destroy();
        super.onDestroy();
    }
}
