/*
 * Turns a Programme into a flat list of rows for a list view. The constructor walks the
 * programme's training days in order. For each day it adds a week header when the week changes,
 * then a day header, then one row per training of that day. getView picks a layout from each
 * message's type (0 for a week, 1 for a day, 2 for a training) and fills it from the matching
 * field of that message. Week and day labels go through toChineseNumber, which reads string
 * resources from the stored context.
 */
package com.belrevex.magic.view.personalTraining;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.PTPlanMessage;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.model.personalTraining.Training;
import com.belrevex.magic.model.personalTraining.TrainingDay;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PTPlanListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    private Context context;
    /**
     * This list is built once in the constructor. Its order is the display order, and getItemId
     * returns the index into it.
     */
    List<PTPlanMessage> messages;

    public PTPlanListAdapter(Context c, Programme programme) {
        this.context = c;
        inflater = LayoutInflater.from(c);

        messages = new ArrayList<PTPlanMessage>();

        // Both start at -1, so for any non-negative day offset the first training day always opens
        // a week header.
        int planWeek = -1;
        int week = -1;

        List<TrainingDay> trainingDayList = programme.getTrainingDayList();
        for (TrainingDay trainingDay : trainingDayList) {

            week = trainingDay.getDays() / 7;
            if (week > planWeek) {
                // Stores the zero-based week, so a header is added once per new week; days 0-6
                // give week 0 and "week 1", days 7-13 give week 1 and "week 2".
                planWeek = week;
                String text = c.getString(R.string.pt_plan_which_week);

                messages.add(new PTPlanMessage(String.format(text, toChineseNumber(week + 1))));
            }

            // Day offsets are zero-based, so offset 0 is shown as day 1 and offset 10 as day 11.
            // Offsets of 11 or more give numbers past 11, which toChineseNumber prints as digits.
            int targetDay = trainingDay.getDays() + 1;

            String text = c.getString(R.string.pt_plan_which_day);

            // Day rows carry a false flag, an empty time and the current date. This adapter's
            // getView reads only the day text from them.
            messages.add(new PTPlanMessage(String.format(text, toChineseNumber(targetDay)), false,
                "", new Date()));

            // Trainings keep the order of the day's list and follow their day header directly.
            List<Training> trainingList = trainingDay.getTrainingList();
            for (Training training : trainingList) {
                messages.add(new PTPlanMessage(training));
            }

        }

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
        // A recycled view is kept only when its holder was made for this same position, and then
        // it is returned as is with its text already set. Any other view, or a null one, is
        // replaced by a newly inflated view. A type other than 0, 1 or 2 skips every case, so the
        // view is returned as it was passed in.
        if (convertView == null || ((ViewHolder) convertView.getTag()).position != position) {
            ViewHolder holder = new ViewHolder();
            holder.position = position;
            switch (msg.getType()) {
                case 0:
                    convertView = inflater.inflate(R.layout.pt_plan_cycle_title_v2, null);
                    holder.weekView = (TextView) convertView.findViewById(R.id.tv_cycle);
                    holder.weekView.setText(msg.getWeek());
                    convertView.setTag(holder);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.pt_plan_day_tag_v2, null);
                    holder.dayView = (TextView) convertView.findViewById(R.id.day_tag);
                    holder.dayView.setText(msg.getDay());
                    convertView.setTag(holder);
                    break;
                case 2:
                    convertView = inflater.inflate(R.layout.pt_plan_training_item_v2, null);
                    holder.trainingView = (TextView) convertView.findViewById(R.id.training_item_text);
                    Spanned spanned;
                    // With a summary, the row shows two lines: the name, then the summary in grey.
                    // Without one, it shows only the name.
                    if (msg.getTraining().getSummary() != null) {

                        spanned = Html.fromHtml(String.format("<font>%s</font><br/><font color='#9A9999'>%s</font>"
                            , msg.getTraining().getName(), msg.getTraining().getSummary()));
                    } else {
                        spanned = Html.fromHtml(String.format("<font>%s</font>", msg.getTraining().getName()));
                    }

                    holder.trainingView.setText(spanned);
                    // The training id is a string. Integer.parseInt throws NumberFormatException
                    // if it is not a plain integer, for example "12a".
                    holder.trainingId = Integer.parseInt(msg.getTraining().getId());
                    holder.training = msg.getTraining();
                    convertView.setTag(holder);
                    break;
                default:
                    break;
            }
        }
        return convertView;
    }

    /**
     * Returns the localized ordinal word for 1 to 11 and the plain digits for any other number.
     */
    private String toChineseNumber(int number) {
        String result = "";
        // For example, 3 returns the third-ordinal resource, while 12 or 0 return "12" and "0".
        switch (number) {
            case 1:
                result = context.getString(R.string.number_cn_first);
                break;
            case 2:
                result = context.getString(R.string.number_cn_second);
                break;
            case 3:
                result = context.getString(R.string.number_cn_third);
                break;
            case 4:
                result = context.getString(R.string.number_cn_fourth);
                break;
            case 5:
                result = context.getString(R.string.number_cn_fifth);
                break;
            case 6:
                result = context.getString(R.string.number_cn_sixth);
                break;
            case 7:
                result = context.getString(R.string.number_cn_seventh);
                break;
            case 8:
                result = context.getString(R.string.number_cn_eighth);
                break;
            case 9:
                result = context.getString(R.string.number_cn_ninth);
                break;
            case 10:
                result = context.getString(R.string.number_cn_tenth);
                break;
            case 11:
                result = context.getString(R.string.number_cn_eleventh);
                break;
            default:
                result = String.valueOf(number);
                break;
        }
        return result;
    }

    /**
     * Each inflated row carries one of these as its tag. getView compares its position to decide
     * on reuse, and only the fields for that row's type are filled.
     */
    final class ViewHolder {

        TextView weekView;
        TextView dayView;
        TextView trainingView;
        Training training = null;
        int position = -1;
        int trainingId = -1;
    }
}
