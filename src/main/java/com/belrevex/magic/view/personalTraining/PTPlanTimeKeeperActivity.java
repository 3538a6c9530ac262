/*
 * Runs a one-second stopwatch while the user works through one training day, then ends the session
 * by finishing, postponing or abandoning it. On start, setupButtons either reuses the last
 * unfinished execution record of the mediator's current schedule or inserts a new one, and that
 * record is the one updated at the end. Finishing marks the execution done, stores the minutes
 * used, computes progress against the programme's day count, logs a social event and opens the
 * result screen. Postponing spends one remaining postponement and resets alarms; with none left,
 * the right button abandons the schedule. The timer thread and the UI thread share the paused flag
 * and talk through the Handler.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.dao.AlarmDao;
import com.belrevex.magic.dao.ExcutionDao;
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
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.Utils;
import com.belrevex.magic.view.home.HomepageActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 健身计划--计时器界面.
 */
public class PTPlanTimeKeeperActivity extends BaseActivity {
    /**
     * The mediator must already hold a schedule when this screen opens, because onCreate reads it
     * and its id straight away.
     */
    private PersonalTrainingMediator scheduleMediator;
    private Schedule schedule;
    private TextView timerView;
    private ListView listView;
    private Button leftButton;
    private Button rightButton;
    private Button centerButton;
    /**
     * Local copy of the schedule's postponement count; postpone decrements it, and at 0 the right
     * button becomes an abandon action.
     */
    private int remainPostponeTimes;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Written on the UI thread and read by the timer thread; while true, ticks are dropped, so the
     * elapsed time stops.
     */
    private boolean paused;
    private TrainingAdapter adapter;
    private TrainingDay trainingDay;
    /**
     * Replaced by the intent extra in onCreate, which may be null, and always overwritten in
     * finishTraining before it goes to the result screen.
     */
    private String percent = "0%";
    private Context context = this;
    private int scheduleId;
    private List<Excution> excutionList;
    private Excution currentExcution;
    private Date startDate;
    /**
     * Counts handled timer ticks rather than wall-clock time, so paused spans are not included.
     */
    private int elapsedSeconds;
    private Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_plan_timekeeping);

        scheduleMediator = (PersonalTrainingMediator) singletonLocator
                .getService("scheduleMediator");
        Intent intent = getIntent();
        percent = intent.getStringExtra("percent");
        trainingDay = (TrainingDay) intent
                .getSerializableExtra("starTrainingDay");
        this.schedule = scheduleMediator.getSchedule();
        this.remainPostponeTimes = schedule.getRemainPostponeTimes();

        // 根据schedule设置scheduleId,再根据scheduleId得到excutionID
        scheduleId = Integer.valueOf(schedule.getId());
        excutionList = schedule.getExcutionList();

        // A null list is replaced and written back to the schedule so setupButtons can read its
        // size safely.
        if (excutionList == null) {
            excutionList = new ArrayList<Excution>();
            schedule.setExcutionList(excutionList);
        }

        timerView = (TextView) findViewById(R.id.timerTextView);
        elapsedSeconds = 0;
        timerView.setText(TimeUtil.formatTimeFromSecondCount(elapsedSeconds));

        // setupButtons runs first because it picks the current execution and stamps startDate
        // before the stopwatch starts counting.
        setupButtons();
        startTimer();

        listView = (ListView) findViewById(R.id.lv);
        adapter = new TrainingAdapter(context, trainingDay);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TrainingAdapter.TrainingViewHolder holder = (TrainingAdapter.TrainingViewHolder) view
                        .getTag();
                // Rows whose holder id is -1 do not open the training detail screen.
                if (holder.id != -1) {
                    Training t = holder.training;
                    Intent intent = new Intent(context,
                            PTPlanTrainingActivity.class);
                    intent.putExtra("training", t);
                    startActivity(intent);
                }
            }
        });
    }

    private void startTimer() {
        // The TimerTask runs on a background thread, so it only posts message 1 to the handler
        // instead of touching views.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (!paused) {
                    Message message = new Message();
                    message.what = 1;
                    handler.sendMessage(message);
                }
            }
        };

        timer = new Timer();
        // A delay of 0 gives a first tick at once, then one tick every 1000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    /**
     * Created in a field initializer on the main thread, so handleMessage runs there and can
     * update the text view. For example, 125 ticks are passed to TimeUtil for formatting.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    elapsedSeconds++;
                    timerView.setText(TimeUtil
                            .formatTimeFromSecondCount(elapsedSeconds));
            }
        }
    };

    /**
     * 设置控制按钮.
     */
    public void setupButtons() {
        leftButton = (Button) findViewById(R.id.btn_left2);

        startDate = new Date();

        int size = excutionList.size();

        // If the last execution is unfinished (isDone 0), it is resumed and its date is moved to
        // now in memory and in the database. If it is done (isDone 1), a new execution is inserted
        // and appended.
        if (size != 0) {
            Excution e = excutionList.get(size - 1);
            switch (e.getIsDone()) {
                case 0:
                    currentExcution = e;
                    currentExcution.setDate(startDate.getTime());
                    ExcutionDao.getInstance().updateDate(
                            currentExcution.getId(), startDate.getTime());
                    break;
                case 1:
                    currentExcution = new Excution();
                    currentExcution.setDate(startDate.getTime());
                    int excutionId = ExcutionDao.getInstance().insert(
                            currentExcution, scheduleId);
                    currentExcution.setId(excutionId);
                    excutionList.add(currentExcution);
                    break;
            }
            schedule.setExcutionList(excutionList);
        } else {
            currentExcution = new Excution();
            currentExcution.setDate(startDate.getTime());
            int excutionId = ExcutionDao.getInstance().insert(currentExcution,
                    scheduleId);
            currentExcution.setId(excutionId);
            excutionList.add(currentExcution);
            schedule.setExcutionList(excutionList);
        }
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTraining();
            }
        });

        rightButton = (Button) findViewById(R.id.btn_right);
        // The label shows the remaining count, so 2 left reads "下次再来2".
        if (remainPostponeTimes == 0) {
            rightButton.setText("放弃");
        } else {
            rightButton.setText("下次再来" + remainPostponeTimes);
        }
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The abandon path writes status 1, clears the mediator, cancels all alarms and
                // stops the timer before returning home.
                if (remainPostponeTimes == 0) { // 没有机会了，不再提供延期选项
                    // 更改状态为已放弃
                    schedule.setStatus(1);
                    ScheduleDao.getInstance().updateStatus(
                            Integer.valueOf(schedule.getId()),
                            1);
                    // 清空数据
                    scheduleMediator.setSchedule(null);

                    // 取消闹钟
                    scheduleMediator.cancelAllAlarms(context);

                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    startActivity(new Intent(context, HomepageActivity.class));
                    finish();

                } else {
                    // The stopwatch pauses while the dialog is open. Because the dialog cannot be
                    // dismissed any other way, one of its two buttons always decides whether to
                    // postpone or resume.
                    paused = true;
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle("温馨提示");
                    b.setMessage("确定下次再来吗？");
                    b.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    postpone();
                                }
                            });
                    b.setNegativeButton("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    paused = false;
                                }
                            });
                    AlertDialog dlg = b.create();
                    dlg.setCancelable(false);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                }
            }
        });

        centerButton = (Button) findViewById(R.id.btn_center);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the shared flag; the timer keeps running but its ticks are ignored while
                // paused.
                if (paused) {
                    paused = false;
                } else {
                    paused = true;
                }
            }
        });
    }

    protected void finishTraining() {
        // The timer is stopped first so no tick can change elapsedSeconds after it is read below.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask = null;
        }

        int userId = MainApplication.getInstance().userId;

        List<Programme> l = scheduleMediator.getProgrammes();
        // Stays 0 if no programme id matches the schedule's, which affects the completion check
        // below.
        int daysCount = 0;
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).getId().equals(schedule.getProgrammeId())) {
                daysCount = l.get(i).getTrainingDayList().size();
                break;
            }
        }

        // 标记本次执行已完成
        currentExcution.setIsDone(1);
        // Integer division truncates, so 179 seconds are stored as 2 minutes.
        currentExcution.setUsedMinutes(elapsedSeconds / 60);
        ExcutionDao.getInstance().updateIsDone(currentExcution.getId(),
                1);
        ExcutionDao.getInstance().updateUsedMinutes(currentExcution.getId(),
                elapsedSeconds / 60);
        schedule.setExcutionList(excutionList);
        // 锻炼没有结束
        if (daysCount != excutionList.size()) {
            scheduleMediator.setSchedule(schedule);
            int hasDone = 0;// 已经完成Excution的数目
            for (Excution excution : excutionList) {
                if (1 == excution.getIsDone()) {
                    hasDone++;
                }
            }
            percent = Utils.myPercent(hasDone, daysCount);
        } else {
            // 锻炼已经结束
            schedule.setStatus(2);
            ScheduleDao.getInstance().updateStatus(scheduleId,
                    2);
            // 清空Mediator
            scheduleMediator.setSchedule(null);
            percent = "100%";
        }
        // 生成社交中心事件
        if (excutionList.size() == daysCount) {
            MagicEvent m = new MagicEvent();
            m.setTime(System.currentTimeMillis());
            m.setEventType(MagicEventType.privateteach3);
            m.setCreater(userId);
            m.setCreaterStatus(UserStatus.UserEnd);
            m.setContent("您已完成今天的私教计划，完成了整个计划的" + percent + ".");
            m.setBusId(currentExcution.getId());
            MagicEventDao.getInstance().insert2(m);
        } else {
            MagicEvent m = new MagicEvent();
            m.setTime(System.currentTimeMillis());
            m.setEventType(MagicEventType.privateteach2);
            m.setCreater(userId);
            m.setCreaterStatus(UserStatus.UserEnd);
            m.setContent("您已完成今天的私教计划，完成了整个计划的" + percent + ".");
            m.setBusId(currentExcution.getId());
            MagicEventDao.getInstance().insert2(m);
        }
        // 跳到运动结束界面
        Intent intent = new Intent(context, PTPlanResultActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("timeCount", elapsedSeconds);
        bundle.putString("percent", percent);
        bundle.putSerializable("trainingDay", trainingDay);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled. The result's eventTag picks the action: 0 (also the
        // default) finishes, 1 postpones and 2 resumes the stopwatch.
        if (1 == requestCode) {
            int tag = data.getIntExtra("eventTag", 0);
            switch (tag) {
                case 0:
                    finishTraining();
                    break;
                case 1:
                    postpone();
                    break;
                case 2:
                    this.paused = false;
                    break;
            }
        }
    }

    /**
     * 暂停Schedule更新Schedule,更新Excution，更新Alarm，暂停TimeClock，返回 PTPlanDetailActivity.
     * */
    private void postpone() {
        // The timer is stopped so no tick arrives after the screen leaves.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask = null;
        }
        int userId = MainApplication.getInstance().userId;

        // 更新schedule
        remainPostponeTimes--;
        schedule.setRemainPostponeTimes(remainPostponeTimes);

        // 更新Mediator
        scheduleMediator.setSchedule(schedule);
        // 更新数据库
        ScheduleDao
                .getInstance()
                .updateRemainPostponeTimes(
                        userId,
                        remainPostponeTimes);
        // 重新设置Alarm
        TrainingDay tdHalf = trainingDay;
        // Half the training day's day count, truncated so 7 gives 3, selects a type-1 alarm. All
        // alarms are cancelled before resetAlarms is called with it.
        int days = tdHalf.getDays() / 2;
        Alarm alarm = AlarmDao.getInstance().getAlarm(days, 1);
        scheduleMediator.cancelAllAlarms(context);
        scheduleMediator.resetAlarms(context, userId, alarm, 1);

        // 最后一次未完成的Excution
        List<Excution> l = schedule.getExcutionList();
        // An unfinished last execution with no postponements gets 1. This changes only the
        // in-memory object, which the mediator shares through the schedule.
        if (l != null && l.size() != 0) {
            Excution e = l.get(l.size() - 1);
            if (e.getIsDone() == 0
                    && e.getRemainPostponeTimes() == 0) {
                e.setRemainPostponeTimes(1);
            }
        }
        startActivity(new Intent(context, PTPlanDetailActivity.class));
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // HOME and BACK are consumed by returning true without any action, so the session can only
        // end through the on-screen buttons; other keys get default handling.
        boolean bReturn = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                break;
            case KeyEvent.KEYCODE_BACK:
                break;
            default:
                bReturn = super.onKeyDown(keyCode, event);
                break;
        }
        return bReturn;
    }
}
