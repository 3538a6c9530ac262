/*
 * Troubleshooting walkthrough in a ViewPager whose pages depend on the per-user
 * BLE_BRACELET_BINDED preference: five debug pages when it is true, otherwise eight checks ending
 * with a communication-mode test page and a mode-switch page. onCreate reads the launch intent
 * flags first because the check-mode button later passes them to
 * TestCommunicationModeDialogActivity. A headset-plug receiver is registered in onCreate and
 * unregistered in onDestroy, and the check-mode action reads HeadsetPlugReceiver1.isDeviceOn.
 * HelpPageChangeListener keeps currentPage in step with the pager, which drives the previous and
 * next buttons, and a result code of 100 from the test screen is passed up to this activity's
 * caller.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.receiver.HeadsetPlugReceiver1;
import com.belrevex.magic.view.personalSport.ViewListPagerAdapter;

import java.util.ArrayList;

public class BraceletDebugHelpActivity extends Activity implements View.OnClickListener {
	
	private Activity activity = this;
	private ArrayList<View> pages;
	/**
	 * Flags of the starting intent, forwarded unchanged to the mode test screen.
	 */
	private int intentFlags;
	/**
	 * Index of the selected page; it starts at 0 and only HelpPageChangeListener writes it.
	 */
	private int currentPage;
	private ImageButton backButton;
	private Button nextButton, checkModeButton;
	private ImageButton prevButton;
	private ViewPager viewPager;
	private HeadsetPlugReceiver1 headsetReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_main);
		
		loadIntentFlags();
		initHeader();
		initViewPager();
		registerHeadsetReceiver();
	}

	private void loadIntentFlags() {
		Intent intent = getIntent();
		intentFlags = intent.getFlags();
	}
	
	private void initHeader() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView titleText = (TextView) this.findViewById(R.id.title);
		titleText.setText(R.string.help_debug);
	}
	
	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		prevButton = (ImageButton) findViewById(R.id.prev_step);
		nextButton = (Button) findViewById(R.id.next_step);
		
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	
		buildPages();
		
		viewPager.setOffscreenPageLimit(0);
		// buildPages must already have filled pages, since the adapter is created over that list.
		viewPager.setAdapter(new ViewListPagerAdapter(pages));
		viewPager.setOnPageChangeListener(new HelpPageChangeListener());
	}

	private void registerHeadsetReceiver(){
		headsetReceiver = new HeadsetPlugReceiver1();
		IntentFilter headsetFilter = new IntentFilter();
		headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		// Registered for ACTION_HEADSET_PLUG; onDestroy unregisters this same instance, so the two
		// calls must stay paired.
		registerReceiver(headsetReceiver, headsetFilter);
	}
	
	private void buildPages() {
		// 检查是否已绑定蓝牙手环
		boolean alreadyCured = PreferenceHelper.getBoolean(MainApplication.getInstance().userId, 
				"BLE_BRACELET_BINDED", false);
		
		// true gives the five help_debug pages; false gives the eight-page checklist, whose
		// seventh page holds the check-mode button.
		if(alreadyCured){
			View page1 = LayoutInflater.from(this).inflate(R.layout.help_debug_1, null);
			View page2 = LayoutInflater.from(this).inflate(R.layout.help_debug_2, null);
			View page3 = LayoutInflater.from(this).inflate(R.layout.help_debug_3, null);
			View page4 = LayoutInflater.from(this).inflate(R.layout.help_debug_4, null);
			View page5 = LayoutInflater.from(this).inflate(R.layout.help_debug_5, null);
			
			View[] aviews = {page1, page2, page3, page4, page5};
			
			pages = new ArrayList<View>();
			for (int i = 0; i < aviews.length; i++) {
				pages.add(aviews[i]);
			}
		}else{
			View page1 = LayoutInflater.from(this).inflate(R.layout.help_try_these,null);
			View page2 = LayoutInflater.from(this).inflate(R.layout.help_check_battery,null);
			View page3 = LayoutInflater.from(this).inflate(R.layout.help_check_connect,null);
			View page4 = LayoutInflater.from(this).inflate(R.layout.help_check_volume,null);
			View page4_1 = LayoutInflater.from(this).inflate(R.layout.help_exit_and_reopen,null);
			View page5 = LayoutInflater.from(this).inflate(R.layout.help_reboot_device,null);

			View page6 = LayoutInflater.from(this).inflate(R.layout.help_check_mode,null);
			
			TextView msg = (TextView)page6.findViewById(R.id.msg);
			// The layout text is re-read as HTML so that markup in the string resource is
			// rendered; the cast expects getText to return a plain String.
			msg.setText(Html.fromHtml((String)msg.getText()));
			// checkModeButton is created only in the unbound branch, so check_mode clicks can only
			// arrive when that page was built.
			checkModeButton = (Button) page6.findViewById(R.id.check_mode);
			checkModeButton.setOnClickListener(this);
			
			View page7 = LayoutInflater.from(this).inflate(R.layout.help_switch_mode,null);
			
			View[] aviews ={page1,page2,page3,page4,page4_1,page5,page6,page7};
			
			pages = new ArrayList<View>();
			for (int i = 0; i < aviews.length; i++) {
				pages.add(aviews[i]);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.check_mode:
	        //判断当前是否处于测试界面，防止用户再次点击按钮时重复调出dialog
	        ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
	        // Only the single top task is inspected, and the match is a substring test on the
	        // short class name of its top activity.
	        ActivityManager.RunningTaskInfo runningTaskInfo = activityManager.getRunningTasks(1).get(0);
	        String className = runningTaskInfo.topActivity.getShortClassName();
	        if (className.contains("TestCommunicationModeDialogActivity")) // 已经存在，直接返回
	        	break;
	        
	        //判断是否插上蓝牙手环
			if (HeadsetPlugReceiver1.isDeviceOn) {
				// startActivityForResult with request code 0 lets onActivityResult receive the
				// test screen's result code.
				Intent intent = new Intent(activity,TestCommunicationModeDialogActivity.class);
				intent.setFlags(intentFlags);
				startActivityForResult(intent, 0);
			} else {
				// When HeadsetPlugReceiver1.isDeviceOn is false, a one-button dialog asks the user
				// to plug in the bracelet.
				CustomDialog.Builder builder = new CustomDialog.Builder(activity);
				builder.setTitle(R.string.common_warm_tip);
				builder.setMessage(R.string.sync_plug_in_bracelet_please);
				builder.setPositiveButton(R.string.common_confirm, null);
				builder.show();
			}
			break;
		case R.id.prev_step:
			// Stops the index from going below 0 on the first page.
			if (currentPage != 0)
				viewPager.setCurrentItem(currentPage - 1);
			break;
		case R.id.next_step:
			// 检查是否已绑定蓝牙手环
			boolean alreadyCured = PreferenceHelper.getBoolean(MainApplication.getInstance().userId, 
					"BLE_BRACELET_BINDED", false);
			
			// Example: the unbound list has 8 pages, so index 7 is last; there, next finishes the
			// walkthrough, first opening SwitchCommunicationModeActivity if the bracelet is not
			// bound.
			if (currentPage != pages.size() - 1){
				viewPager.setCurrentItem(currentPage + 1);
			}else{
				if(alreadyCured){
					finish();
				}else{
					startActivity(new Intent(activity,SwitchCommunicationModeActivity.class));
					finish();
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of 100 from the test screen is handed on to this activity's caller and ends the
		// walkthrough; any other code leaves it open.
		if (resultCode == 100) {
			setResult(100);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is routed through the header back button, whose listener finishes the activity.
			backButton.performClick();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class HelpPageChangeListener implements ViewPager.OnPageChangeListener {
		
		/**
		 * Runs on each page change: it stores currentPage, relabels next on the last page
		 * according to the binding preference, and hides the previous button on page 0.
		 */
		public void onPageSelected(int arg0) {
			currentPage = arg0;
			if (arg0 == pages.size() - 1){
				boolean alreadyCured = PreferenceHelper.getBoolean(MainApplication.getInstance().userId, 
						"BLE_BRACELET_BINDED", false);
				if(alreadyCured){
					nextButton.setText("完成");
				}else{
					nextButton.setText(R.string.help_switch_mode);
				}
			}else{
				nextButton.setText(R.string.common_next_step);
			}

			if (arg0 == 0) {
				prevButton.setVisibility(View.INVISIBLE);
			} else {
				prevButton.setVisibility(View.VISIBLE);
			}
		}
		public void onPageScrolled(int arg0, float arg1, int arg2) {}
		public void onPageScrollStateChanged(int arg0) {}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the receiver registered in registerHeadsetReceiver, which runs once per
		// onCreate.
		unregisterReceiver(headsetReceiver);
	}
}
