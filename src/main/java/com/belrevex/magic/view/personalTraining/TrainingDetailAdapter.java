/*
 * Lists the trainings of one training day, one row per training showing only its name, in the
 * order of the day's training list.
 */
package com.belrevex.magic.view.personalTraining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.personalTraining.Training;
import com.belrevex.magic.model.personalTraining.TrainingDay;

import java.util.List;

public class TrainingDetailAdapter extends BaseAdapter {

    private List<Training> trainings;
    private LayoutInflater inflater;

    /**
     * The day's list is kept as given, so the count and items follow that list.
     */
    public TrainingDetailAdapter(Context c, TrainingDay trainingDay) {
        this.trainings = trainingDay.getTrainingList();
        this.inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return trainings.size();
    }

    @Override
    public Object getItem(int position) {
        return trainings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Training t = trainings.get(position);

        // A new row is inflated on every call, and convertView is never reused.
        View view = inflater.inflate(R.layout.pt_plan_detail_item, null);
        ((TextView) view.findViewById(R.id.tv_training_name)).setText(t.getName());

        return view;
    }

}
