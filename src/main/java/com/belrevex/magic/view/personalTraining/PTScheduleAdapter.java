/*
 * Builds the dated schedule list for a programme. For each training day, in order, it adds a
 * period header when a new week starts, then a day row with the date, a done flag and the alarm
 * time, then one row per training. The date comes from the matching Excution when that execution
 * is done. Otherwise it is computed from the schedule start, the postponements used and the day
 * offset. While building, the constructor records the training day that falls on today and whether
 * it is done; getCurrentDay and isFinished read these afterwards.
 */
package com.belrevex.magic.view.personalTraining;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.PTPlanMessage;
import com.belrevex.magic.model.personalTraining.Excution;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.model.personalTraining.Training;
import com.belrevex.magic.model.personalTraining.TrainingDay;
import com.belrevex.magic.util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PTScheduleAdapter extends BaseAdapter {

    private List<PTPlanMessage> messages;
    private Context context;
    private LayoutInflater inflater = null;

    private Programme programme;
    private Schedule schedule;
    /**
     * Executions are matched to training days by index, so execution i belongs to training day i.
     * A null list, a shorter list or a null entry falls back to the computed date.
     */
    private List<Excution> excutions;

    private Date currentDate;
    /**
     * These are working fields that only the constructor uses. Afterwards they hold the values of
     * the last training day.
     */
    private Excution currentExecution;

    private TrainingDay currentDay;

    private boolean finished = false;

    public PTScheduleAdapter(Context c, Programme programme, Schedule schedule) {
        this.inflater = LayoutInflater.from(c);
        this.context = c;

        this.programme = programme;
        this.schedule = schedule;

        messages = new ArrayList<PTPlanMessage>();

        int planWeek = -1;

        excutions = schedule.getExcutionList();

        Date begin = new Date(schedule.getBeginTime());

        Date alarmTimeInWork = new Date(schedule.getAlermTimeInWorkingDay());
        Date alarmTimeInWeekend = new Date(schedule.getAlermTimeInWeekend());

        String planTime = "";

        List<TrainingDay> trainingDayList = programme.getTrainingDayList();
        for (int i = 0; i < trainingDayList.size(); i++) {
            TrainingDay trainingDay = trainingDayList.get(i);
            int weekNumber = trainingDay.getDays() / 7;

            // planWeek holds the one-based number of the last header, so the test fires when the
            // zero-based week reaches it. For example, offsets 0, 3 and 7 give "周期1" at 0, nothing
            // at 3 and "周期2" at 7.
            if (weekNumber >= planWeek) {
                planWeek = weekNumber + 1;
                messages.add(new PTPlanMessage("周期" + planWeek));
            }

            boolean isFinished = false;

            if (excutions != null && i < excutions.size()) {
                currentExecution = excutions.get(i);
                if (currentExecution != null) {
                    // Only an isDone value of 1 counts as done. Any other value uses the computed
                    // date.
                    isFinished = currentExecution.getIsDone() == 1 ? true : false;
                    if (isFinished) {
                        currentDate = new Date(currentExecution.getDate());
                        // A done day dated today sets both the current day and the finished flag.
                        // A done day on another date changes neither.
                        if (TimeUtil.isSameDate(new Date(), currentDate)) {
                            setCurrentDay(trainingDay);
                            setFinished(true);
                        }
                    } else {
                        currentDate = computeTrainingDate(begin, trainingDay);
                    }
                } else {
                    currentDate = computeTrainingDate(begin, trainingDay);
                }
            } else {
                currentDate = computeTrainingDate(begin, trainingDay);
            }

            // A weekend date shows the weekend alarm and any other date shows the working-day
            // alarm. Only the hour and minute of the alarm are formatted.
            if (TimeUtil.isWeekend(currentDate)) {
                planTime = TimeUtil.formatDateByHM(alarmTimeInWeekend);
            } else {
                planTime = TimeUtil.formatDateByHM(alarmTimeInWork);
            }

            // The formatted date becomes the row's day text, alongside the done flag, time and
            // date that getView reads for day rows.
            messages.add(new PTPlanMessage(TimeUtil.formatDateByLocaleYMD(currentDate), isFinished, planTime, currentDate));

            List<Training> trainingList = trainingDay.getTrainingList();
            for (Training training : trainingList) {
                messages.add(new PTPlanMessage(training));
            }

        }

    }

    // Planned date: start date plus the training day offset, shifted two days per postponement used (out of three)
    private Date computeTrainingDate(Date begin, TrainingDay trainingDay) {
        // With two postponements left and a day offset of 4, the date is 2 * (3 - 2) + 4 = 6 days
        // after the start. A computed date of today also sets the current day, but not the
        // finished flag.
        Date resultDate = TimeUtil.afterDate(begin, 2 * (3 - schedule.getRemainPostponeTimes()) + trainingDay.getDays());
        if (TimeUtil.isSameDate(new Date(), resultDate)) {
            setCurrentDay(trainingDay);
        }
        return resultDate;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PTPlanMessage msg = messages.get(position);
        // The reuse rule matches the plan list: only a view whose holder has this position is
        // kept, and otherwise a new row is inflated.
        if (convertView == null || ((ViewHolder) convertView.getTag()).position != position) {
            ViewHolder holder = new ViewHolder();
            int type = msg.getType();
            holder.position = position;
            if (type == 0) {
                convertView = inflater.inflate(R.layout.pt_plan_cycle_title_v2, null);
                holder.weekView = (TextView) convertView.findViewById(R.id.tv_cycle);
                holder.weekView.setText(msg.getWeek());
                convertView.setTag(holder);

            } else if (1 == type) {
                convertView = inflater.inflate(R.layout.pt_plan_content_item_daytag, null);
                holder.dayButton = (Button) convertView.findViewById(R.id.btn_day);
                holder.dayButton.setText(msg.getDay());


                holder.dayView = (TextView) convertView.findViewById(R.id.tv_tips);
                // The done label is green HTML. When isDone is false, the plain pending text is
                // shown instead.
                CharSequence doneText = Html.fromHtml(String.format("<font color='#4a9d0f'>%s</font>", "已完成"));
                holder.dayView.setText(!msg.isDone() ? "待完成" : doneText);
                holder.dayView.setVisibility(View.VISIBLE);
                holder.trainingDate = msg.getTrainingDate();

                Button clockButton = ((Button) convertView.findViewById(R.id.btn_clock));
                // The clock button and the time are shown on every day row. The time is the alarm
                // text chosen in the constructor.
                clockButton.setVisibility(View.VISIBLE);

                TextView tvTime = ((TextView) convertView.findViewById(R.id.time));
                tvTime.setText(msg.getTime());
                tvTime.setVisibility(View.VISIBLE);

                convertView.setTag(holder);

            } else if (2 == type) {
                convertView = inflater.inflate(R.layout.pt_plan_training_item_v2, null);
                holder.trainingView = (TextView) convertView.findViewById(R.id.item_tv);
                holder.trainingView.setText(msg.getTraining().getName());
                // The training id must parse as an int, or NumberFormatException is thrown while
                // the row is built.
                holder.trainingId = Integer.parseInt(msg.getTraining().getId());
                holder.training = msg.getTraining();
                convertView.setTag(holder);
            }
        }
        return convertView;
    }

    final class ViewHolder {

        TextView weekView;
        TextView dayView;
        TextView trainingView;
        Button dayButton;
        Date trainingDate;
        Training training = null;
        int position = -1;
        int trainingId = -1;
    }

    /**
     * Read this only after construction. It is null when no training day is dated today.
     */
    public TrainingDay getCurrentDay() {
        return currentDay;
    }

    public void setCurrentDay(TrainingDay currentDay) {
        this.currentDay = currentDay;
    }

    /**
     * This is true only if a done execution is dated today, unless a caller changes it later
     * through the public setter.
     */
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }
}
