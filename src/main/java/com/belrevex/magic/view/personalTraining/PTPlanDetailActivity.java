/*
 * Shows the user's current personal training schedule: the programme description and icon, the
 * completion percentage and the day list, with buttons to start today's session, abandon the plan
 * or open the plan list. On each resume, isAppForeground loads the user id, the schedule and the
 * programme list from the mediator. It falls back to a file for the list and caches it back, finds
 * the schedule's programme and counts finished executions. initViews then builds every view and
 * listener from those fields, so it must run second. When opened with the notification action,
 * onForegroundResumed compares the next alarm with the clock and either shows an alarm dialog or
 * uses up postpone credits, reschedules alarms and redraws the page.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.dao.MagicEventDao;
import com.belrevex.magic.dao.ScheduleDao;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.personalTraining.Alarm;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.model.personalTraining.Training;
import com.belrevex.magic.model.personalTraining.TrainingDay;
import com.belrevex.magic.model.social.MagicEvent;
import com.belrevex.magic.model.social.MagicEventType;
import com.belrevex.magic.model.social.UserStatus;
import com.belrevex.magic.util.Constant;
import com.belrevex.magic.util.FileUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Utils;
import com.belrevex.magic.view.home.HomepageActivity;

import java.io.File;
import java.util.Date;
import java.util.List;

@Deprecated
public class PTPlanDetailActivity extends ForegroundTrackingActivity {

    /**
     * Static, so one value is shared by every instance; onResume runs the alarm check only while
     * it is false.
     */
    public static boolean notificationHandled = false;
    private ImageButton backButton;
    private ListView listView;
    private PTScheduleAdapter adapter;
    private Schedule currentSchedule;
    private Programme programme;
    private TextView progressText;
    private Button syncButton;
    private Button startButton;
    private int counter = 0;
    private Activity activity = this;
    private List<Programme> programmeList;
    /**
     * Number of executions with isDone equal to 1, recomputed on each load; the start button adds
     * one to it to show progress that includes today.
     */
    private int finishedCount;
    private Button leftButton;
    private Button rightButton;
    private int userId;
    private PersonalTrainingMediator scheduleMediator;
    /**
     * Progress text computed in isAppForeground from finishedCount over the programme's
     * training-day count and shown by initViews; it reads 0% until the first load.
     */
    private String percent = "0%";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_plan_detail);

        scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
    }

    /**
     * Reloads all page state; it is called on every resume and after an automatic postponement,
     * and must run before initViews because that reads programme, currentSchedule and percent.
     */
    private void isAppForeground() {
        userId = MainApplication.getInstance().userId;
        com.belrevex.magic.core.Logger.info("PTPlanDetailActivity", "userId = " + userId);
        currentSchedule = scheduleMediator.getSchedule();
        com.belrevex.magic.core.Logger.info("PTPlanDetailActivity", "schedule = " + currentSchedule);
        programmeList = scheduleMediator.getProgrammes();
        // When the mediator has no cached list, the saved file is read and, if it returned a list,
        // stored back in the mediator so later calls skip the file.
        if (null == programmeList) {
            programmeList = FileUtil.readArrayFromFile(Constant.PATH_PROGRAMMELIST, Programme.class);
            if (null != programmeList) {
                scheduleMediator.setProgrammes(programmeList);
            }
        }
        if (programmeList.size() > 0) {
            // Picks the first programme whose id equals the schedule's programme id; if none
            // matches, programme keeps its earlier value.
            for (Programme p : programmeList) {
                if (p.getId().equals(currentSchedule.getProgrammeId())) {
                    programme = p;
                    break;
                }
            }
        }
        finishedCount = 0;
        List<Excution> excutionList = currentSchedule.getExcutionList();
        if (null != excutionList) {
            // A null execution list leaves the count at zero.
            for (Excution e : excutionList) {
                if (1 == e.getIsDone()) {
                    finishedCount++;
                }
            }
        }
        // For example, 3 finished executions in a programme of 10 training days gives myPercent(3,
        // 10).
        percent = Utils.myPercent(finishedCount, programme.getTrainingDayList().size());
    }

    /**
     * 初始化页面
     */
    private void initViews() {
        // 标题栏
        backButton = (ImageButton) findViewById(R.id.back);
        // Because onKeyDown swallows the hardware back key, this button is how the user returns to
        // the home page.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent().setClass(activity, HomepageActivity.class));
                finish();
            }
        });
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setVisibility(View.INVISIBLE);
        syncButton = (Button) findViewById(R.id.next);
        syncButton.setText("同步");
        syncButton.setVisibility(View.VISIBLE);
        // 同步
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Only shows a prompt; both buttons have no listener, so either one just closes
                // the dialog.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("提示");

                alertDialog.setMessage("请插入手环");

                alertDialog.setPositiveButton("确定", null);

                alertDialog.setNegativeButton("取消", null);

                alertDialog.show();
            }

        });
        startButton = (Button) findViewById(R.id.next);
        startButton.setText("立即开始");

        // 计划
        // 第一行
        TextView infoCaseTile = (TextView) findViewById(R.id.pt_plan_case_tile);
        infoCaseTile.setText(Programme.getProgrammeDesc(programme.getId()));
        // 第二行
        progressText = (TextView) findViewById(R.id.progress_tile);
        // The icon string holds ';'-separated fields; the second field is cut from its first '/'
        // onward and appended under BASE_DATA_DIR, so a field of a/b.png yields BASE_DATA_DIR +
        // "//b.png".
        String[] icon = programme.getIcon().split(";");
        int index = icon[1].indexOf("/");
        String imagepath = icon[1].substring(index);
        ImageView iv_programme_small = (ImageView) findViewById(R.id.iv_programme_small);
        iv_programme_small.setImageURI(Uri.fromFile(new File(Constant.BASE_DATA_DIR + "/" + imagepath)));
        // 课程列表
        listView = (ListView) findViewById(R.id.lv);

        // 按钮
        leftButton = (Button) findViewById(R.id.btn_left);
        rightButton = (Button) findViewById(R.id.btn_right);
        // 更新列表
        adapter = new PTScheduleAdapter(this, programme, currentSchedule);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row's tag is the adapter's ViewHolder; a trainingId of -1 marks a row with
                // no training, so clicking it does nothing.
                PTScheduleAdapter.ViewHolder vHolder = (PTScheduleAdapter.ViewHolder) view.getTag();
                int trainingId = vHolder.trainingId;
                if (-1 != trainingId) {
                    Training selectedTraining = vHolder.training;
                    Intent intent = new Intent(activity, PTPlanTrainingActivity.class);
                    intent.putExtra("training", selectedTraining);
                    startActivity(intent);
                }
            }

        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // 还没到运动时间时给出提示
                TrainingDay starTrainingDay = adapter.getCurrentDay();
                // Three outcomes: with no current day yet a toast is shown, with today's day
                // finished a dialog is shown, and otherwise the session starts.
                if (null == starTrainingDay) {
                    ToastHelper.showToast("还没有到运动时间！", activity);
                    return;
                } else if (adapter.isFinished()) {
                    // 今天的运动已完成
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setTitle("温馨提示");
                    alertDialog.setMessage("您今天的运动已完成，快去玩吧！");
                    alertDialog.setPositiveButton("确定", null);
                    alertDialog.show();
                } else {
                    int days = starTrainingDay.getDays();

                    // days is halved with integer division before being passed, so a value of 5
                    // gives 2.
                    scheduleMediator.cancelTodayAlarms(activity, days / 2);

                    // Progress passed to the timer page counts today's session as done: with 2
                    // finished of 10 days it is myPercent(3, 10).
                    int index = finishedCount + 1;
                    String newpercent = Utils.myPercent(index, programme.getTrainingDayList().size());
                    Intent intent = new Intent();
                    intent.setClass(activity, PTPlanTimeKeeperActivity.class);
                    intent.putExtra("percent", newpercent);
                    intent.putExtra("starTrainingDay", starTrainingDay);
                    startActivity(intent);
                    // This page is finished so it is not left beneath the timer page.
                    finish();
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 撤销当前schedule
                // 删除全局变量schedule
                // 取消所有alarm
                currentSchedule.setStatus(1);
                ScheduleDao.getInstance().updateStatus(Integer.valueOf(currentSchedule.getId()).intValue(), 1);
                scheduleMediator.setSchedule(null);
                scheduleMediator.cancelAllAlarms(activity);

                // 添加一条新事件
                MagicEvent event = new MagicEvent();
                event.setTime(System.currentTimeMillis());
                event.setEventType(MagicEventType.privateteach4);
                event.setCreater(userId);
                event.setCreaterStatus(UserStatus.UserEnd);
                event.setContent("您创建的私教计划已放弃.");
                MagicEventDao.getInstance().insert2(event);

                ToastHelper.showToast("撤销计划成功！", activity);
                startActivity(new Intent(activity, PTPlanListActivity.class));
                finish();
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PTPlanListActivity.class);
                // Flag 1 tells PTPlanListActivity it was opened from here; its back button then
                // just finishes, returning to this page, which stays open.
                intent.setFlags(1);
                startActivity(intent);
            }
        });
        progressText.setText(percent);

    }

    @Override
    protected void onStart() {
        Logger.info("PTPlanDetailActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Logger.info("PTPlanDetailActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Logger.info("PTPlanDetailActivity", "onResume");
        // State is reloaded and every view and listener rebuilt on each resume, so changes made on
        // other pages show when the user returns.
        isAppForeground();
        initViews();
        super.onResume();
        String action = getIntent().getAction();
        // The alarm check runs only when the page was opened with the notification action and the
        // static notificationHandled flag is false.
        if (null != action && action.equals("com.belrevex.magic.action.FROM_NOTIFICATION") && !notificationHandled) {
            onForegroundResumed();
        }
    }

    @Override
    protected void onPause() {
        Logger.info("PTPlanDetailActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Logger.info("PTPlanDetailActivity", "onStop");
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("PTPlanDetailActivity", "requestCode = " + requestCode + "resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and does nothing, so the user leaves through the on-screen
        // buttons.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            return true;

        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onForegroundResumed() {
        Log.i("PTPlanDetailActivity", "checkPTPlanAlarm");
        // With no next alarm, nothing happens.
        Alarm nextAlarm = scheduleMediator.getNextAlarm();
        if (null != nextAlarm) {
            // A notification status of 2 cancels the notification posted under the app-name string
            // id.
            if (nextAlarm.getNotificationStatus() == 2) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(R.string.app_name_lepao_bracelet);
            }
            long nextAlarmTime = nextAlarm.getAlertTime(); // 闹钟时间
            Logger.info("PTPlanDetailActivity", "nextAlarmTime = " + new Date(nextAlarmTime));
            long nextAlarm24 = TimeUtil.getEndOfDay(nextAlarmTime); // 闹钟时间所在天24点时间
            Logger.info("PTPlanDetailActivity", "nextAlarm24 = " + new Date(nextAlarm24));
            long currentTime = System.currentTimeMillis(); // 当前时间
            Logger.info("PTPlanDetailActivity", "currentTime = " + new Date(currentTime));
            Schedule remindSchedule = scheduleMediator.getSchedule();
            int remainTimes = remindSchedule.getRemainPostponeTimes(); // 剩余顺延次数
            Logger.info("PTPlanDetailActivity", "remainTimes = " + remainTimes);
            // There are three time windows: before the alert time nothing happens, from the alert
            // time to the end of that day a dialog may be shown, and after the end of that day
            // postpone credits are used.
            if (currentTime >= nextAlarm.getAlertTime() && currentTime < nextAlarm24) {
                Logger.info("PTPlanDetailActivity", "闹钟时间已到，但没到24点");
                int userStatus = -1; // 用户当前状态
                List<Excution> excutionList = remindSchedule.getExcutionList();
                // For userStatus, a missing or empty execution list gives 0 and a done last
                // execution gives 0. An undone one gives 1 with no postponements left and 0 with
                // one left; any other value leaves -1 and no dialog is shown.
                if (null != excutionList && excutionList.size() != 0) {
                    Excution lastExcution = excutionList.get(excutionList.size() - 1);
                    switch (lastExcution.getIsDone()) {
                    case 0:
                        switch (lastExcution.getRemainPostponeTimes()) {
                        case 0:
                            userStatus = 1;
                            break;

                        case 1:
                            userStatus = 0;
                            break;

                        default:
                            break;
                        }
                        break;

                    case 1:
                        userStatus = 0;
                        break;

                    default:
                        break;
                    }
                } else {
                    userStatus = 0;
                }
                if (-1 != userStatus) {
                    Intent intent = new Intent(activity, PTPlanAlarmDialogActivity.class);
                    intent.putExtra("userStatus", userStatus);
                    intent.putExtra("from", 0);
                    startActivity(intent);
                }
            } else if (currentTime >= nextAlarm24) {
                Logger.info("PTPlanDetailActivity", "超过24点了");
                // Each remaining postpone buys 2 days (172800000 ms). With 2 left, expiry is 4
                // days after the end of the alarm's day; with 0 left it is the end of that day
                // itself, so the expired branch is taken at once.
                long expireTime = nextAlarm24 + 172800000L * remainTimes; // 推迟到期时间（每次推迟2天）
                Logger.info("PTPlanDetailActivity", "expireTime = " + new Date(expireTime));
                // Once expired, the credits are set to 0 in memory and in the database, stored
                // under the current user id, and the dialog is shown with status 3.
                if (currentTime >= expireTime) { // 推迟到期
                    remindSchedule.setRemainPostponeTimes(0);
                    int localUserId = MainApplication.getInstance().userId;
                    ScheduleDao.getInstance().updateRemainPostponeTimes(localUserId, 0);
                    Intent intent = new Intent(activity, PTPlanAlarmDialogActivity.class);
                    intent.putExtra("userStatus", 3);
                    intent.putExtra("from", 0);
                    startActivity(intent);
                } else {
                    // Counts started 2-day periods since the end of the alarm's day: 1 day late
                    // gives 0 + 1 = 1, and 2.5 days late gives 1 + 1 = 2. This branch requires the
                    // delay to be under 2 days times remainTimes, so delayTimes never exceeds
                    // remainTimes and the remaining count stays at zero or above.
                    int delayTimes = (int) ((currentTime - nextAlarm24) / 172800000L) + 1; // 延迟的次数
                    Logger.info("PTPlanDetailActivity", "delayTimes = " + delayTimes);
                    remainTimes -= delayTimes;
                    Logger.info("PTPlanDetailActivity", "remainTimes = " + remainTimes);

                    remindSchedule.setRemainPostponeTimes(remainTimes);
                    int localUserId = MainApplication.getInstance().userId;
                    ScheduleDao.getInstance().updateRemainPostponeTimes(localUserId, remainTimes);
                    //更新schedule中所有alarm的时间
                    scheduleMediator.cancelAllAlarms(activity);
                    scheduleMediator.resetAlarms(activity, localUserId, nextAlarm, delayTimes);
                    List<Excution> excutionList = remindSchedule.getExcutionList();
                    if (null != excutionList && excutionList.size() != 0) {
                        Excution lastExcution = excutionList.get(excutionList.size() - 1);
                        // A pending execution with no postponements left is given one, so a later
                        // check in the alert window yields userStatus 0 instead of 1.
                        if (0 == lastExcution.getIsDone() && 0 == lastExcution.getRemainPostponeTimes()) {
                            lastExcution.setRemainPostponeTimes(1);
                        }
                    }
                    Logger.info("PTPlanDetailActivity", "健身计划已自动推迟");
                    // 刷新页面
                    isAppForeground();
                    initViews();
                }
            }
        }
    }
}
