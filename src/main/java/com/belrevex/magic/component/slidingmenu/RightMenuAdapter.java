/*
 * Supplies the rows of the right sliding menu. Besides the icon and title from MenuResources, each
 * row carries a tip built from live data: the user's step target from the user mediator, the first
 * stored bracelet alarm, and the stored reminder together with its on/off preference. When no
 * value applies, the tip becomes an underlined click-to-set prompt. Taps are refused with a toast
 * while the hosting HomepageActivity is syncing; otherwise they open the matching settings screen
 * with a slide-up transition.
 */
package com.belrevex.magic.component.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletAlarmDao;
import com.belrevex.magic.dao.BraceletRemindDao;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.braceletAlarm.BraceletAlarm;
import com.belrevex.magic.model.braceletRemind.BraceletRemind;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.braceletAlarm.BraceletAlarmListActivity;
import com.belrevex.magic.view.braceletRemind.BraceletRemindActivity;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.belrevex.magic.view.settings.VisitorMessageDialogActivity;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 右滑菜单的Adapter
 * 
 */
public class RightMenuAdapter extends BaseAdapter {

	private static final String TAG = RightMenuAdapter.class.getSimpleName();

	private Activity activity;
	private int[] itemIds;
	
	public RightMenuAdapter(Activity activity, int[] itemIds) {
		this.activity = activity;
		this.itemIds = itemIds;
		// The mediator is fetched once from the service locator and reused on every bind.
		userMediator = (UserMediator) MainApplication.getInstance().getServiceLocator().getService("userMediator");
	}
	
	private UserMediator userMediator;
	
	@Override
	public int getCount() {
		return itemIds.length;
	}

	@Override
	public Object getItem(int position) {
		return itemIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and looked up; a recycled row reads its holder back from the
		// tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.sliding_menu_list_item_right, parent, false);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) convertView.findViewById(R.id.sliding_menu_layout);
			holder.icon = (ImageView) convertView.findViewById(R.id.sliding_menu_icon);
			holder.text = (TextView) convertView.findViewById(R.id.sliding_menu_text);
			holder.tip = (TextView) convertView.findViewById(R.id.sliding_menu_tip);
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
		
	    holder.icon.setBackgroundResource(MenuResources.getIconRes(itemIds[position]));
		holder.text.setText(MenuResources.getTitleRes(itemIds[position]));
		
		// Tips are recomputed on every bind, which is how invalidating this adapter refreshes
		// them.
		switch (itemIds[position]) {
		case MenuResources.M_BRACELET_TARGET_SETTING:
			// For example, a target of 8000 shows "8000" followed by the step unit, while 0 or
			// less shows the prompt.
			int mySetting = userMediator.getUser().getTarget(); // 目标步数
			if (mySetting > 0) {
				holder.tip.setText(mySetting + activity.getResources().getString(R.string.unit_step));
			} else {
				holder.tip.setText(R.string.home_menu_click_to_set);
				// setFlags replaces all of the tip's paint flags with the underline flag alone.
				holder.tip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			}
			break;
		case MenuResources.M_BRACELET_ALARM:
			List<BraceletAlarm> list = BraceletAlarmDao.getInstance().getAlarms(MainApplication.getInstance().userId);
			if (list == null || list.size() == 0) {
				holder.tip.setText(R.string.home_menu_click_to_set);
				holder.tip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			} else {
				// Only the first alarm in the list is summarized.
				BraceletAlarm alarm = list.get(0);
			    int cycle = alarm.getCycle();
		        // An alarm is shown when it is on and either repeats weekly (bit 0x80 clear) or is
		        // a custom alarm firing today or tomorrow. The last test is 1 << ((day + 1) % 7),
		        // so Saturday wraps to Sunday.
		        if (alarm.getStatus() == 1 && (((cycle & 0x80) != 128) || 
		        		(1 << TimeUtil.getCurrentDayOfWeek() & cycle) != 0 || (1 << (TimeUtil.getCurrentDayOfWeek() + 1) % 7 & cycle) != 0)) {
		    		String tip = "";
		    		// The tip has two lines: the alert time, then the cycle text. alertTime is
		    		// halved before being passed as a minute count, so 960 becomes 480.
		    		tip += TimeUtil.formatTimeFromMinuteCount(alarm.getAlertTime() / 2);
		    		tip += "\n";
		    		tip += formatAlarmCycle(cycle);
		    		holder.tip.setText(tip);
		        } else {
		        	holder.tip.setText(R.string.home_menu_click_to_set);
		    		holder.tip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		        }
			}
			break;
		case MenuResources.M_BRACELET_REMIND:
			BraceletRemind remind = BraceletRemindDao.getInstance().getRemind(MainApplication.getInstance().userId);
			// The preference, not the stored record, decides whether the reminder counts as on,
			// and it is copied into the record before the test.
			boolean braceletRemindStatus = PreferenceHelper.getBoolean("braceletRemindStatus", false);
			if (remind != null) {
				remind.setBraceletRemindOn(braceletRemindStatus);
			}
	        if (braceletRemindStatus && remind != null) {
	    		String tip = "";
	    		// The duration is halved for display, so 120 shows "60" followed by the minutes
	    		// unit.
	    		tip += remind.getDuration() / 2;
	    		tip += activity.getResources().getString(R.string.unit_minutes);
	    		tip += "\n";
	    		// Start and end count 30-second steps. Subtracting the raw zone offset cancels the
	    		// offset that local formatting adds, so the count reads as a time of day: 960 × 30
	    		// × 1000 ms is 8 hours, which shows as 08:00.
	    		tip += TimeUtil.formatDateByHM(new Date(remind.getStartTime() * 30 * 1000 - TimeZone.getDefault().getRawOffset())) + "-" + TimeUtil.formatDateByHM(new Date(remind.getEndTime() * 30 * 1000 - TimeZone.getDefault().getRawOffset()));
	    		holder.tip.setText(tip);
	        } else {
	        	holder.tip.setText(R.string.home_menu_click_to_set);
	    		holder.tip.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
	        }
			break;
		}
		return convertView;
	}
	
	/**
	 * 打开菜单项
	 * @param item
	 */
	public void openItem(int item) {
		// The cast requires the hosting activity to be a HomepageActivity; while it is syncing, no
		// item opens.
		if (((HomepageActivity)activity).syncing) {
			Toast.makeText(activity, activity.getResources().getString(R.string.common_syncing), Toast.LENGTH_SHORT).show();
			return;
		}
		switch (item) {
		case MenuResources.M_BRACELET_TARGET_SETTING:
			Intent sportTargetIntent = new Intent(activity, SettingsUserInfoActivity.class);
			sportTargetIntent.setFlags(4);
		    activity.startActivity(sportTargetIntent);
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
			break;
		case MenuResources.M_BRACELET_ALARM:
			// User id 0 is treated as a visitor and gets the visitor dialog instead of the alarm
			// list; the target and reminder items have no such check.
			if (MainApplication.getInstance().userId == 0) {
				activity.startActivity(new Intent(activity, VisitorMessageDialogActivity.class));
			} else {
				launchActivity(BraceletAlarmListActivity.class);
			}
			break;
		case MenuResources.M_BRACELET_REMIND:
			launchActivity(BraceletRemindActivity.class);
			break;
		}
	}
	
	/**
	 * Any exception from startActivity is printed and swallowed, and the transition is then
	 * skipped.
	 */
	private void launchActivity(Class<?> clazz) {
		try {
			activity.startActivity(new Intent(activity, clazz));
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bits 0 to 6 of cycle stand for Sunday through Saturday, and bit 7 (0x80) marks a custom
	 * alarm. A custom alarm is described as today, tomorrow or the alarm_deprecated text; a weekly
	 * alarm is described by its set of days.
	 */
	private String formatAlarmCycle(int cycle) {
		String returnCycle = "";
        // 手环闹钟自定义
        if (((cycle & 0x80) == 128)) {
        	// 判断今天是否要执行
        	int currentDayOfWeek = TimeUtil.getCurrentDayOfWeek();
        	// For example, with cycle 0x88 on day 3, bit 3 is set, so the today text is chosen.
        	if ((1 << currentDayOfWeek & cycle) > 0) { // 今天执行
        		returnCycle = activity.getString(R.string.alarm_today);
        	} else if ((1 << (currentDayOfWeek + 1) % 7 & cycle) > 0) { // 明天是否执行
        		returnCycle = activity.getString(R.string.alarm_tomorrow);
        	} else {
        		returnCycle = activity.getString(R.string.alarm_deprecated);
        	}
        } else {
            // 选中所有星期
            if ((cycle & 0x7f) == 127) {
                // 0x7F sets all seven day bits.
                returnCycle = activity.getString(R.string.alarm_everyday);
            } else if (((cycle & 0x3e) == 62)
                    && ((cycle | 0x3e) == 62)) {// 选中工作日
                // This is reached only when cycle is exactly 0x3E, bits 1 to 5, Monday to Friday:
                // the & test needs all five bits and the | test forbids any other bit.
                returnCycle = activity.getString(R.string.alarm_workday);
            } else if (((cycle & 0x41) == 65)
                    && ((cycle | 0x41) == 65)) { // 选中周末
                // This is reached only when cycle is exactly 0x41, bits 0 and 6, Sunday and
                // Saturday.
                returnCycle = activity.getString(R.string.alarm_weekend);
            } else { // 选中具体日期
                // Any other set lists its day names in Sunday-first order with no separator; for
                // example, 0x0A gives Monday's name then Wednesday's, and a cycle of 0 gives an
                // empty string.
                StringBuilder cycleString = new StringBuilder();
                for (int i = 0; i < 7; ++i) {
                    if ((1 << i & cycle) > 0) {
                        // sun,mon,tue,wed,thu,fri,sat
                        switch (i) {
                        case 0:
                            cycleString.append(activity.getString(R.string.alarm_sunday));
                            break;
                        case 1:
                        	cycleString.append(activity.getString(R.string.alarm_monday));
                            break;
                        case 2:
                            cycleString.append(activity.getString(R.string.alarm_tuesday));
                            break;
                        case 3:
                            cycleString.append(activity.getString(R.string.alarm_wednesday));
                            break;
                        case 4:
                        	cycleString.append(activity.getString(R.string.alarm_thursday));
                            break;
                        case 5:
                        	cycleString.append(activity.getString(R.string.alarm_friday));
                            break;
                        case 6:
                        	cycleString.append(activity.getString(R.string.alarm_saturday));
                            break;
                        default:
                            break;
                        }
                    }
                }
                // trim only strips whitespace at the two ends of the joined names.
                returnCycle = cycleString.toString().trim();
            }
        }
        return returnCycle;
	}
	
	private class ViewHolder {
		public RelativeLayout layout;
		public ImageView icon;
		public TextView text;
		public TextView tip;
	}
}
