/*
 * Builds the two-sided sliding menu for an activity. The left side holds the user header, the
 * message and ranking buttons and the left list; the right side holds the sync button, the battery
 * and last-sync text and the right list. The constructor inflates both sides, routes their clicks
 * to this object's onClick, attaches the two adapters and then attaches itself to the activity's
 * content. refreshUserInfo redraws the header and the right side from the user and stored
 * preferences, and the async image loader hands portraits back through imageLoaded.
 */
package com.belrevex.magic.component.slidingmenu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.AsyncImageLoader;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.util.VerifyUtil;
import com.belrevex.magic.view.guide.BraceletChooseActivity;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.home.MessageActivity;
import com.belrevex.magic.view.ranking.SportRankingActivity;
import com.belrevex.magic.view.settings.SettingsProfileActivity;
import com.belrevex.magic.view.settings.VisitorMessageDialogActivity;
import com.belrevex.magic.view.sync.BraceletSyncDialogActivity;
import com.slidingmenu.lib.SlidingMenu;

import java.util.Date;

/**
 * 左滑/右滑菜单
 * 
 */
public class MainSlidingMenu extends SlidingMenu implements View.OnClickListener, AsyncImageLoader.ImageCallback {
	/** 菜单中的项 */
	public int[] leftMenuIds = {
			MenuResources.M_PERSONAL_SPORT,
		    MenuResources.M_BRACELET_GUIDE,
			MenuResources.M_PERSONAL_TRAINING,
			MenuResources.M_TRENDLINE,
			MenuResources.M_HELP,
			MenuResources.M_SETTINGS
	};

	/**
	 * Ids of the right list in display order; RightMenuAdapter builds a tip and a click action for
	 * each of these three.
	 */
	public int[] rightMenuIds = {
			MenuResources.M_BRACELET_TARGET_SETTING,
			MenuResources.M_BRACELET_ALARM,
			MenuResources.M_BRACELET_REMIND
	};
	
	private Activity activity;
	private Handler handler;
	
	private com.belrevex.magic.mediator.SportDataSync mediator;
	private User user;
	
	private View leftView;
	private View rightView;
	
	private ListView leftList;
	private ListView rightList;
	
	private TextView nicknameView;
	private ImageView headImage;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private Button syncButton;
	private TextView electricView;
	private TextView lastSyncView;
	
	private TextView msgCountView;
	
	private LeftMenuAdapter leftAdapter;
    private RightMenuAdapter rightAdapter;
	
	private AsyncImageLoader imageLoader;
	
	/**
	 * Order matters: initViews creates the lists the adapters attach to, and configureSlidingMenu
	 * needs both inflated sides before it can set them as menus.
	 */
	public MainSlidingMenu(Activity activity, User user, com.belrevex.magic.mediator.SportDataSync mediator, Handler handler) {
		super(activity);
		this.activity = activity;
		this.user = user;
		this.mediator = mediator;
		this.handler = handler;
		
		initViews();
		bindClickListeners();
		leftAdapter = new LeftMenuAdapter(activity, leftMenuIds);
		leftList.setAdapter(leftAdapter);
		rightAdapter = new RightMenuAdapter(activity, rightMenuIds);
		rightList.setAdapter(rightAdapter);
		configureSlidingMenu();
		imageLoader = new AsyncImageLoader(this);
	}
	
	/**
	 * 初始化菜单上的View
	 */
	private void initViews() {
		// Both sides are inflated without a parent because setMenu and setSecondaryMenu place them
		// later.
		leftView = LayoutInflater.from(activity).inflate(R.layout.sliding_menu_left, null);
		nicknameView = (TextView) leftView.findViewById(R.id.head_nickname);
		headImage = (ImageView) leftView.findViewById(R.id.head_img);
		leftButton = (ImageButton) leftView.findViewById(R.id.btn_top_left);
		rightButton = (ImageButton) leftView.findViewById(R.id.btn_top_right);
		msgCountView = (TextView) leftView.findViewById(R.id.msg_count);
		leftList = (ListView) leftView.findViewById(R.id.left_menu_list);

		rightView = LayoutInflater.from(activity).inflate(R.layout.sliding_menu_right, null);
		syncButton = (Button) rightView.findViewById(R.id.bracelet_sync_button);
		// The sync button gets its listener here, and the header and top buttons get theirs in
		// bindClickListeners; all of them go to onClick.
		syncButton.setOnClickListener(this);
		electricView = (TextView) rightView.findViewById(R.id.menu_electric);
		lastSyncView = (TextView) rightView.findViewById(R.id.menu_lasy_sync_time);
		rightList = (ListView) rightView.findViewById(R.id.right_menu_list);
	}
	
	/**
	 * 绑定Listener
	 */
	private void bindClickListeners() {
		headImage.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}
	
	/**
	 * The count text is set even for zero. INVISIBLE keeps the badge's space, so the header does
	 * not shift when the badge is hidden.
	 */
	public void setUnreadCount(int unreadCount) {
		msgCountView.setText(unreadCount + "");
		if (unreadCount > 0) {
			msgCountView.setVisibility(View.VISIBLE);
		} else {
			msgCountView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 配置左滑/右滑菜单
	 */
	private void configureSlidingMenu() {
		// 菜单
		this.setMode(SlidingMenu.LEFT_RIGHT);
		// 触发侧滑菜单的区域
		this.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		// 菜单宽度（右边会留出该宽度范围）
		this.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		// 阴影宽度
		this.setShadowWidthRes(R.dimen.shadow_width);
		// 设置左边菜单阴影的图片
		this.setShadowDrawable(R.drawable.slidingmenu_shadow_left);
		// 菜单缩放效果
		this.setBehindScrollScale(0);
		// With SLIDING_CONTENT only the activity's content view slides over the menus, not its
		// whole window.
		this.attachToActivity(activity, SlidingMenu.SLIDING_CONTENT);
		this.setMenu(leftView);
		this.setSecondaryMenu(rightView);
		// 设置右边菜单阴影的图片
		this.setSecondaryShadowDrawable(R.drawable.slidingmenu_shadow_right);
	}
	
	/**
	 * 刷新用户信息（左滑菜单）
	 */
	public void refreshUserInfo() {
        // Without a user the header shows the offline text, and the portrait step is skipped.
        String nickname = activity.getString(R.string.common_offline);
        if (user != null) {
       	    nickname = user.getNickname();
        }
		nicknameView.setText(nickname);
		if (user != null && !VerifyUtil.isEmptyStr(user.getPortrait())) {
			// A non-null result is shown at once. Otherwise the header keeps its current image
			// here, and imageLoaded may replace it when the loader calls back.
			Drawable drawable = imageLoader.loadDrawable(user.getPortrait());
			if (drawable != null) {
				// 使用缓存的图片
				headImage.setImageDrawable(drawable);
			}
		}
		
		// -1 marks a value that was never stored; in that case the matching text view keeps what
		// it showed before.
		int lastPower = PreferenceHelper.getInt("lastSyncCharged", -1);
		long lastSyncTime = PreferenceHelper.getLong("lastSyncTime", -1L);
		if (lastPower != -1) {
			electricView.setText(activity.getString(R.string.menu_power_remaining) + lastPower + "%");
			// For example, lastPower 15 shows the remaining-power label followed by "15%" in red,
			// while 20 or more is shown in white.
			if (lastPower < 20) {
				electricView.setTextColor(Color.RED);
			} else {
				electricView.setTextColor(Color.WHITE);
			}
		}
		if (lastSyncTime != -1) {
			lastSyncView.setText(activity.getResources().getString(R.string.menu_last_sync_time) + TimeUtil.formatDateByYMDHMLong(new Date(lastSyncTime)));
		}
		
		// Invalidating makes the right list rebuild its rows, so the target, alarm and reminder
		// tips read their stored values again.
		rightAdapter.notifyDataSetInvalidated();
	}
	
	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_img: // 修改用户头像
			// An id of 0 is treated as a visitor, who gets the visitor dialog instead of the
			// profile screen.
			if (user.getId() == 0) {
				activity.startActivity(new Intent(activity, VisitorMessageDialogActivity.class));
			} else {
				activity.startActivity(new Intent(activity, SettingsProfileActivity.class));
				activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
			}
			break;
		case R.id.btn_top_left:
			activity.startActivity(new Intent(activity, MessageActivity.class));
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
			break;
		case R.id.btn_top_right:
			activity.startActivity(new Intent(activity, SportRankingActivity.class));
			activity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.activity_standby);
			break;
		case R.id.bracelet_sync_button:
			// The branches are tried in order. If BLE_BRACELET_BINDED is set, the hosting
			// HomepageActivity syncs, so this path requires that activity type. Otherwise a
			// connected sync mediator opens the sync dialog. Failing that, the
			// 1_0_BLE_BRACELET_BINDED flag shows a plug-in prompt, and with none of these the
			// bracelet chooser opens.
			if (PreferenceHelper.getBoolean(MainApplication.getInstance().userId, "BLE_BRACELET_BINDED", false)) {
				Toast.makeText(activity, activity.getResources().getString(R.string.common_syncing), Toast.LENGTH_SHORT).show();
				((HomepageActivity)activity).bleNoOpen = false;
				((HomepageActivity)activity).syncBLE();
			} else if (((BraceletSyncMediator2)MainApplication.getInstance().getServiceLocator().getService("braceletSyncMediator")).isConnected()) {
			    Intent intent = new Intent(activity, BraceletSyncDialogActivity.class);
			    intent.setFlags(16);
			    intent.putExtra("type", 1);
			    activity.startActivity(intent);
			} else if (PreferenceHelper.getBoolean(MainApplication.getInstance().userId, "1_0_BLE_BRACELET_BINDED", false)) {
				ToastHelper.showLongToast(R.string.sync_plug_in_bracelet_please, activity);
			} else {
				activity.startActivity(new Intent(activity, BraceletChooseActivity.class));
			}
			break;
		}
	}

	@Override
	public void imageLoaded(Drawable drawable, String url) {
		if (drawable != null) {
			headImage.setImageDrawable(drawable);
		}
	}

}
