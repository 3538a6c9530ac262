/*
 * Lets the user choose one sport type from a hobby list supplied by a mediator, then hands the
 * choice back to the calling screen. Extras from the incoming intent seed the selected type and
 * three other values, and the adapter highlights the row whose hobby id matches that type. Tapping
 * a row records its id and fires the back button, whose handler packs all four values into a
 * result intent and finishes. The mediator must be fetched before initViews runs, because
 * initViews reads the hobby list from it.
 */
package com.belrevex.magic.view.personalSport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.model.Hobby;

import java.util.ArrayList;
import java.util.List;

public class PersonalSportTypeActivity extends BaseActivity {
	private Activity activity = this;
	private ImageButton backButton;
	private ListView listView;
	private PersonalSportTypeAdapter typeAdapter;
	private SportMediator sportMediator;
	private List<Hobby> hobbies = new ArrayList<Hobby>();

	// 接收上一个activity传递的参数
	private int typeId = 1;
	/**
	 * Defaults kept when no extras arrive; mode, distance and time are only carried through and
	 * returned unchanged.
	 */
	private int modeId = 1;
	private String distance = String.valueOf(0.5);
	private String time = String.valueOf(5);
	
	/**
	 * getView indexes these by row position, not hobby id, so the hobby list must hold at most
	 * four entries in walk, run, ride, climb order for the icons to line up.
	 */
	private int[] normalIcons;
	private int[] pressedIcons;
	
	
	/**
	 * Filled for each row in getView and stored as that row's tag; -1 marks fields not yet set.
	 */
	final class ViewHolder {
		ImageView iconView;
		TextView nameView;
		ImageView selectedView;
		LinearLayout itemLayout;
		int position = -1;
		int hobbyId = -1;
	}

	class PersonalSportTypeAdapter extends BaseAdapter {
		private List<Hobby> hobbies = new ArrayList<Hobby>();
		private LayoutInflater inflater;
		/**
		 * Starts at 0, so the first row is highlighted until setSelectedPosition is called.
		 */
		private int selectedPosition;

		public PersonalSportTypeAdapter(Context context, List<Hobby> hobbies) {
			this.hobbies = hobbies;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return hobbies.size();
		}

		@Override
		public Object getItem(int position) {
			return hobbies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Hobby hobby = hobbies.get(position);
			// A new row is inflated on every call, so the passed-in convertView is not reused.
			convertView = inflater.inflate(R.layout.ps_type_item_v2, null);
			ViewHolder holder = new ViewHolder();
			LinearLayout itemLayout = (LinearLayout) convertView
					.findViewById(R.id.sport_type_item_layout);
			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.sport_type_icon);
			TextView nameView = (TextView) convertView
					.findViewById(R.id.sport_type_name);
			ImageView selectedView = (ImageView) convertView
					.findViewById(R.id.sport_type_name_selected);
			// Ids other than 1, 2, 3 and 6 leave the layout's default icon and text.
			switch (hobby.getId()) {
			case 1:
				iconView.setImageResource(R.drawable.icon_hobby_walking_default);
				nameView.setText(R.string.ps_sport_type_walk);
				break;
			case 2:
				iconView.setImageResource(R.drawable.icon_hobby_running_default);
				nameView.setText(R.string.ps_sport_type_run);
				break;
			case 3:
				iconView.setImageResource(R.drawable.icon_hobby_riding_default);
				nameView.setText(R.string.ps_sport_type_ride);
				break;
			case 6:
				iconView.setImageResource(R.drawable.icon_hobby_climbing_default);
				nameView.setText(R.string.ps_sport_type_climb);
				break;
			}
			holder.iconView = iconView;
			holder.nameView = nameView;
			holder.selectedView = selectedView;
			holder.itemLayout = itemLayout;
			holder.position = position;
			holder.hobbyId = hobby.getId();
			convertView.setTag(holder);

			// The icon set here replaces the one picked by hobby id above, choosing it by row
			// position instead.
			if (position == selectedPosition) {
				holder.itemLayout.setBackgroundResource(R.drawable.ps_pattern_bg_press_v2);
				holder.nameView.setTextColor(Color.WHITE);
				holder.iconView.setImageResource(pressedIcons[position]);
			} else {
				holder.itemLayout.setBackgroundResource(R.drawable.sel_ps_pattern_bg);
				holder.nameView.setTextColor(Color.parseColor("#939393"));
				holder.iconView.setImageResource(normalIcons[position]);
			}
			return convertView;
		}

		/**
		 * Does not redraw on its own; the caller must call notifyDataSetChanged afterwards.
		 */
		public void setSelectedPosition(int selectedPosition) {
			this.selectedPosition = selectedPosition;
		}
	}

	private void initViews() {
		backButton = (ImageButton) this.findViewById(R.id.back);
		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText(R.string.title_sport_type);

		normalIcons = new int[] { 
				R.drawable.sel_ps_type_walk, R.drawable.sel_ps_type_run, 
				R.drawable.sel_ps_type_bike, R.drawable.sel_ps_type_climb };
		pressedIcons = new int[] { 
				R.drawable.icon_hobby_walking_pressed, R.drawable.icon_hobby_running_pressed,
				R.drawable.icon_hobby_riding_pressed, R.drawable.icon_hobby_climbing_pressed };

		listView = (ListView) findViewById(R.id.sport_type_list_view);
		// The adapter keeps this same list object, so the click handler's hobbies.get(position)
		// matches the row that was tapped.
		hobbies = sportMediator.getHobbies();
		typeAdapter = new PersonalSportTypeAdapter(activity, hobbies);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_type_v2);
		// Looked up by name, and needed before initViews, which reads the hobbies from it.
		sportMediator = (SportMediator) singletonLocator
				.getService("personalSportMediator");
		initViews();
		// When extras exist, each key overwrites its default; a missing key yields 0 for the ints
		// and null for the strings.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			typeId = bundle.getInt("typeId");
			modeId = bundle.getInt("modeId");
			distance = bundle.getString("distance");
			time = bundle.getString("time");
		}
		// Maps the incoming type id to a row; an unmatched id highlights row 0.
		typeAdapter.setSelectedPosition(findPositionById(typeId));
		listView.setAdapter(typeAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				typeAdapter.setSelectedPosition(position);
				typeId = hobbies.get(position).getId();
				typeAdapter.notifyDataSetChanged();
				// Reuses the back handler so that both paths return the same result.
				backButton.performClick();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, PersonalSportActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("typeId", typeId);
				bundle.putInt("modeId", modeId);
				bundle.putString("distance", distance);
				bundle.putString("time", time);
				intent.putExtras(bundle);
				// Both exits report RESULT_CANCELED with the data attached, so the caller must
				// read the extras regardless of the result code.
				PersonalSportTypeActivity.this.setResult(Activity.RESULT_CANCELED, intent);
				PersonalSportTypeActivity.this.finish();
			}
		});

	}

	/**
	 * Linear search by hobby id; with ids 1, 2, 3, 6, a typeId of 6 gives 3, while 5 or a missing
	 * 0 falls through to row 0.
	 */
	private int findPositionById(int typeId) {
		for (int i = 0; i < hobbies.size(); i++) {
			if (hobbies.get(i).getId() == typeId) {
				return i;
			}
		}
		return 0;
	}
}
