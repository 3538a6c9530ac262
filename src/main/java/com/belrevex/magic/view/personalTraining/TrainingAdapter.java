/*
 * Lists the trainings of one TrainingDay, one row per Training, each showing its name. getView
 * reuses a recycled row only when its holder was created for the same position; otherwise it
 * inflates a new row, so each row view stays tied to one position. After that it refreshes the
 * name, the parsed id and the Training stored on the holder.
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

public class TrainingAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater inflater;

	private List<Training> trainings;

	public TrainingAdapter(Context context, TrainingDay trainingDay) {
		super();
		this.context = context;
		// The list is read from the TrainingDay once, at construction.
		trainings = trainingDay.getTrainingList();
		inflater = LayoutInflater.from(context);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return trainings.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return trainings.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Training training = trainings.get(position);
		// The condition short-circuits, so getTag is cast only for a non-null view. A recycled row
		// from another position is dropped and inflated again.
		if (convertView == null
				|| ((TrainingViewHolder) convertView.getTag()).position != position) {
			TrainingViewHolder viewHolder = new TrainingViewHolder();
			viewHolder.position = position;
			convertView = inflater.inflate(R.layout.pt_plan_training_item_v2,
					null);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_tv);
			convertView.setTag(viewHolder);
		}
		TrainingViewHolder viewHolder = (TrainingViewHolder) convertView.getTag();
		viewHolder.nameView.setText(training.getName());
		// Integer.parseInt throws NumberFormatException when the training id is not a decimal
		// integer.
		viewHolder.id = Integer.parseInt(training.getId());
		viewHolder.training = training;
		return convertView;
	}

	final class TrainingViewHolder {
		TextView nameView;
		Training training = null;
		int position = -1;
		int id = -1;
	}
}
