package com.belrevex.magic.view.personalTraining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrevex.magic.R;

import java.util.List;

/**
 * 训练结果列表：每个完成的训练一行（图标加名称）。
 */
public class ResultAdapter extends BaseAdapter {

	private List<String> names;

	private LayoutInflater inflater;

	public ResultAdapter(List<String> names, Context context) {
		super();
		this.names = names;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pt_plan_result_item, parent, false);
		}
		TextView nameView = (TextView) convertView.findViewById(R.id.result_item_name);
		nameView.setText(names.get(position));
		return convertView;
	}
}
