/*
 * Lists one row per distinct programme type, in the order types first appear, followed by a final
 * feedback row. The constructor removes duplicate types, looks up a localized name for each type
 * through fillPlanNames and builds an icon map for types 1 to 5. getView binds the name and icon
 * and tags each row with a fresh PlanViewHolder that records the row kind and type.
 */
package com.belrevex.magic.view.personalTraining;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.personalTraining.Programme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanTypeAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<String> types;
	private Map<String, String> planNames;
	private Map<String, Integer> planIcons;

	public PlanTypeAdapter(Context context, List<Programme> programmes) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		types = new ArrayList<String>();
		// A null programme list leaves types empty, so only the feedback row is shown.
		if (programmes != null) {
			for (Programme programme : programmes) {
				String type = programme.getType();
				// Keeps the first occurrence only; for example, types 1, 2, 1 become [1, 2].
				if (!types.contains(type)) {
					types.add(type);
				}
			}
		}

		planNames = new HashMap<String, String>();
		fillPlanNames(planNames, types);

		planIcons = buildIcons();
	}

	private Map<String, Integer> buildIcons() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put(String.valueOf(1),
				R.drawable.icon_pt_fatloss);
		map.put(String.valueOf(2),
				R.drawable.icon_pt_shapeup);
		map.put(String.valueOf(3),
				R.drawable.icon_pt_gainer);
		map.put(String.valueOf(4),
				R.drawable.icon_pt_enhance);
		map.put(String.valueOf(5),
				R.drawable.icon_pt_office);

		return map;
	}

	/**
	 * Each type is parsed with Integer.valueOf, so a non-numeric type throws
	 * NumberFormatException. A type outside 1 to 5 gets no entry, and its row then shows null
	 * text. Entries go into the planNames field, which is the same map the constructor passes in.
	 */
	private void fillPlanNames(Map<String, String> names, List<String> types) {
		for (String type : types) {
			switch (Integer.valueOf(type)) {
			case 1:
				planNames.put(type, context.getString(R.string.pt_plan_fatloss));
				break;
			case 2:
				planNames.put(type, context.getString(R.string.pt_plan_shapeup));
				break;
			case 3:
				planNames.put(type, context.getString(R.string.pt_plan_gainer));
				break;
			case 4:
				planNames
						.put(type, context.getString(R.string.pt_plan_enhance));
				break;
			case 5:
				planNames.put(type, context.getString(R.string.pt_plan_office1));
				break;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// the plan types, then the feedback entry
		return types.size() + 1;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Positions past the types map to the feedback title, matching the extra row counted by
		// getCount.
		return position < types.size() ? types.get(position) : context.getString(R.string.title_feedback);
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
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.pt_plan_item, null);
		}

		// A new holder is made on every call and replaces the tag, so a recycled row always
		// carries the current position's kind and type.
		PlanViewHolder viewHolder = new PlanViewHolder();
		viewHolder.nameView = (TextView) convertView.findViewById(R.id.item_tv);
		viewHolder.iconView = (ImageView) convertView
				.findViewById(R.id.iv_pt_plan_item);
		// position is the row's kind: 0 a plan type, 1 the feedback entry after them.
		if (position < types.size()) {
			viewHolder.nameView.setText(planNames.get(types.get(position)));
			viewHolder.position = 0;
			viewHolder.type = types.get(position);
			viewHolder.iconView.setImageResource(planIcons.get(viewHolder.type));
		} else {
			viewHolder.nameView.setText(R.string.title_feedback);
			viewHolder.position = 1;
			// The feedback row keeps the default empty type string in its holder.
			viewHolder.iconView.setImageResource(R.drawable.icon_pt_feedback);
		}
		viewHolder.arrowView = (ImageView) convertView
				.findViewById(R.id.item_right_iv);
		convertView.setTag(viewHolder);

		return convertView;
	}

	final class PlanViewHolder {
		TextView nameView;
		ImageView iconView;
		ImageView arrowView;
		int position;
		String type = "";
	}
}
