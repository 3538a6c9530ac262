/*
 * Supplies the rows of the left sliding menu from an array of MenuResources ids. Each row shows
 * the icon and title looked up for its id, and a tap on the row starts the screen that openItem
 * maps to that id. Row views are recycled through a ViewHolder stored in the view tag, and every
 * launch plays the same slide-up transition on the hosting activity.
 */
package com.belrevex.magic.component.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.view.guide.BuyingGuideActivity;
import com.belrevex.magic.view.guide.HelpActivity;
import com.belrevex.magic.view.personalSport.PersonalSportActivity;
import com.belrevex.magic.view.personalTraining.PTPlanListWithDownloadActivity;
import com.belrevex.magic.view.settings.SettingsActivity;
import com.belrevex.magic.view.trendline.TrendActivity;

/**
 * 左滑菜单的Adapter
 * 
 */
public class LeftMenuAdapter extends BaseAdapter {
	
	private Activity activity;
	private int[] itemIds;
	
	public LeftMenuAdapter(Activity activity, int[] itemIds) {
		this.activity = activity;
		this.itemIds = itemIds;
	}

	@Override
	public int getCount() {
		return itemIds.length;
	}

	@Override
	public Object getItem(int position) {
		// The id is boxed as an Integer, while getItemId reports the row position rather than the
		// menu id.
		return itemIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and has its children looked up; a recycled row reads its
		// holder back from the tag and skips findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.sliding_menu_list_item_left, parent, false);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.sliding_menu_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.sliding_menu_icon);
			holder.text = (TextView) convertView.findViewById(R.id.sliding_menu_text);
			holder.arrow = (ImageView) convertView.findViewById(R.id.sliding_menu_arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The listener is set again on every bind because a recycled row may now stand for a
		// different position.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openItem(itemIds[position]);
			}
		});
		
	    // Icon and title are looked up from the id each time, so the row follows whatever id now
	    // sits at this position.
	    holder.icon.setBackgroundResource(MenuResources.getIconRes(itemIds[position]));
		holder.text.setText(MenuResources.getTitleRes(itemIds[position]));
		return convertView;
	}
	
	/**
	 * 打开菜单项
	 * @param item
	 */
	public void openItem(int item) {
		// Ids with no case here, such as the right-menu ids, do nothing.
		switch (item) {
		case MenuResources.M_PERSONAL_SPORT:
			Intent personalSportAudioIntent = new Intent();
			personalSportAudioIntent.setClass(activity, PersonalSportActivity.class);
			activity.startActivity(personalSportAudioIntent);
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
			break;
		case MenuResources.M_BRACELET_GUIDE:
			launchActivity(BuyingGuideActivity.class);
			break;
		case MenuResources.M_PERSONAL_TRAINING:
			Intent ptIntent = new Intent(activity, PTPlanListWithDownloadActivity.class);
			ptIntent.setFlags(0);
			activity.startActivity(ptIntent);
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
			break;
		case MenuResources.M_TRENDLINE:
			launchActivity(TrendActivity.class);
			break;
		case MenuResources.M_HELP:
			launchActivity(HelpActivity.class);
			break;
		case MenuResources.M_SETTINGS:
			launchActivity(SettingsActivity.class);
			break;
		}
	}
	
	/**
	 * Any exception from startActivity is printed and swallowed, and the transition is then
	 * skipped because it comes after the call.
	 */
	private void launchActivity(Class<?> clazz) {
		try {
			activity.startActivity(new Intent(activity, clazz));
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private class ViewHolder {
		public RelativeLayout layout;
		public ImageView icon;
		public TextView text;
		public ImageView arrow;
	}
}
