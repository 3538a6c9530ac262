/*
 * Maps menu item ids to their drawable and string resources, which both adapters look up for each
 * row. The ids fall into three groups: 0 and 1 for home entries that have titles only, 16 to 21
 * for the left menu, and 32 to 35 for the right menu. Because Java requires distinct case values,
 * the groups do not overlap.
 */
package com.belrevex.magic.component.slidingmenu;

import com.belrevex.magic.R;

/**
 * 菜单资源
 *
 */
public class MenuResources {
	/** 首页消息 */
	public static final int HOME_MESSAGE = 0;
	/** 排行 */
	public static final int HOME_FRIENDS = 1;
	
	/** 个人运动*/
	public static final int M_PERSONAL_SPORT = 21;
	/** 购买指南 */
	public static final int M_BRACELET_GUIDE = 16;
	/** 个性训练 */
	public static final int M_PERSONAL_TRAINING = 17;
	/** 趋势线 */
	public static final int M_TRENDLINE = 18;
	/** 使用帮助 */
	public static final int M_HELP = 19;
	/** 应用设置 */
	public static final int M_SETTINGS = 20;
  
	/** 设置个人目标步数 */
	public static final int M_BRACELET_TARGET_SETTING = 33;
	/** 同步手环数据 */
	public static final int M_BRACELET_SYNC = 32;
	/** 设置闹钟 */
	public static final int M_BRACELET_ALARM = 34;
	/** 设置手环提醒 */
	public static final int M_BRACELET_REMIND = 35;
	
	
	/**
	 * 获取菜单项图标资源ID
	 * @param item
	 * @return
	 */
	public static int getIconRes(int item) {
		// -1 is returned for any id without an icon case, including HOME_MESSAGE and HOME_FRIENDS.
		int iconRes = -1;
		switch (item) {
		case M_PERSONAL_SPORT:
			iconRes = R.drawable.sel_sliding_icon_personal_sport;
			break;
		case M_BRACELET_GUIDE:
			iconRes = R.drawable.sel_sliding_icon_bracelet_guide;
			break;
		case M_PERSONAL_TRAINING:
			iconRes = R.drawable.sel_sliding_icon_personal_training;
			break;
		case M_TRENDLINE:
			iconRes = R.drawable.sel_sliding_icon_trendline;
			break;
		case M_HELP:
			iconRes = R.drawable.sel_sliding_icon_help;
			break;
		case M_SETTINGS:
			iconRes = R.drawable.sel_sliding_icon_setting;
			break;
		case M_BRACELET_SYNC:
			iconRes = R.drawable.sel_sliding_icon_bracelet_sync;
			break;
		case M_BRACELET_TARGET_SETTING:
			iconRes = R.drawable.sel_sliding_icon_target;
			break;
		case M_BRACELET_ALARM:
			iconRes = R.drawable.sel_sliding_icon_bracelet_alarm;
			break;
		case M_BRACELET_REMIND:
			iconRes = R.drawable.sel_sliding_icon_bracelet_remind;
			break;
		}
		return iconRes;
	}
	
	/**
	 * 获取菜单项标题资源ID
	 * @param item
	 * @return
	 */
	public static int getTitleRes(int item) {
		// Ids without a case, for example 99, fall back to the app-name string, so every id yields
		// some string resource.
		int titleRes = R.string.app_name_lepao;
		switch (item) {
		case M_PERSONAL_SPORT:
			titleRes = R.string.home_menu_personal_sport;
			break;
		case M_BRACELET_GUIDE:
			titleRes = R.string.home_menu_bracelet_guide;
			break;
		case M_PERSONAL_TRAINING:
			titleRes = R.string.home_menu_personal_training;
			break;
		case M_TRENDLINE:
			titleRes = R.string.home_menu_trendline;
			break;
		case M_HELP:
			titleRes = R.string.home_menu_help;
			break;
		case M_SETTINGS:
			titleRes = R.string.home_menu_settings;
			break;
		case M_BRACELET_SYNC:
			titleRes = R.string.home_menu_bracelet_sync;
			break;
		case M_BRACELET_TARGET_SETTING:
			titleRes = R.string.home_menu_target;
			break;
		case M_BRACELET_ALARM:
			titleRes = R.string.home_menu_bracelet_alarm;
			break;
		case M_BRACELET_REMIND:
			titleRes = R.string.home_menu_bracelet_remind;
			break;
		// The two home ids get titles here but have no icon in getIconRes.
		case HOME_MESSAGE:
			titleRes = R.string.home_menu_message;
			break;
		case HOME_FRIENDS:
			titleRes = R.string.home_menu_ranking;
			break;
		}
		return titleRes;
	}
}
