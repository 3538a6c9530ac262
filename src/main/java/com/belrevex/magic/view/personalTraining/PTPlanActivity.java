/*
 * Shows one training programme, chosen by the "programmeType" intent extra, with a single banner
 * image, a subtitle and a list of training days. onCreate gets the mediator first, then loads
 * data, then builds views, because the header and content views read the programme that loadData
 * selects. Tapping a training row opens PTPlanTrainingActivity with that training. The list's
 * resting scroll position is saved to preferences under a key for each programme type in onDestroy
 * and restored at creation. A SCHEDULE_CREATED broadcast closes the screen.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.model.personalTraining.Programme;
import com.belrevex.magic.model.personalTraining.Schedule;
import com.belrevex.magic.model.personalTraining.Training;

import java.util.ArrayList;
import java.util.List;

public class PTPlanActivity extends BaseActivity {

	/** 训练时间表 */
	private Schedule schedule;
	/** 当前训练计划类型 */
	private String programmeType;
	/** 用户选择的当前训练计划 */
	private Programme programme;
	/** 获取当前所有训练计划 */
	private List<Programme> programmes;
	/** 当前页面 ListView 控件 */
	private ListView trainingList;
	/** 当前页面 ListView 的 Adapter */
	private PTPlanListAdapter trainingAdapter;
	/** 当前Activity 实例，供其他对象时候使用 */
	private Activity activity = this;
	/** 当前Scroll的位置 */
	private int scrollPosition;
	/** 副标题控件 */
	private TextView subTitleView;
	/** 返回按钮 */
	private ImageButton backButton;
	
	private PersonalTrainingMediator scheduleMediator;

	private BroadcastReceiver scheduleReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pt_plan_v2);
		// The mediator is looked up by the key "scheduleMediator" and must be set before loadData,
		// which reads programmes and the schedule from it.
		this.scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
		this.loadData();
		this.initViews();
		this.initContentViews();
		this.registerScheduleReceiver();
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		programmes = scheduleMediator.getProgrammes();
		schedule = scheduleMediator.getSchedule();
		programmeType = this.getIntent().getStringExtra(
				"programmeType");
		// The loop does not stop at the first match, so if several programmes share the type, the
		// last one wins. If none matches, programme stays null, and initViews needs it.
		for (Programme p : programmes) {
			if (p.getType().equals(programmeType)) {
				programme = p;
			}
		}
	}

	/**
	 * 初始化及设置头部导航栏控件
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The hardware back key is also routed here through onKeyDown.
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(programme.getName());
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		// INVISIBLE, unlike GONE, keeps the button's space, so the title layout does not shift.
		nextButton.setVisibility(View.INVISIBLE);
	}

	
	private void initContentViews() {
		// 初始化及 banner 的设置
		initDiagramPager();

		subTitleView = (TextView) findViewById(R.id.programme_sub_title);
		subTitleView.setText(Programme.getProgrammeDesc(programmeType));

		// 初始化及 ListView 的设置
		trainingList = (ListView) findViewById(R.id.trainingday_list);
		trainingAdapter = new PTPlanListAdapter(activity, programme);
		trainingList.setAdapter(trainingAdapter);
		
		// The saved position is restored after the adapter is set, so setSelection has rows to
		// move to.
		restoreListPosition();

		// 添加训练项点击事件
		trainingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
				// This relies on each row's tag being a PTPlanListAdapter.ViewHolder. Rows whose
				// trainingId is -1 do nothing when tapped.
				PTPlanListAdapter.ViewHolder vh = (PTPlanListAdapter.ViewHolder) view.getTag();
				if (vh.trainingId != -1) {
					Training training = vh.training;
					Intent intent = new Intent(activity,
							PTPlanTrainingActivity.class);
					intent.putExtra("training", training);
					intent.putExtra("programmeType", programmeType);
					startActivity(intent);
				}
			}
		});
		
		trainingList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// State 0 is the idle state, so the position is recorded only once scrolling
				// stops, and that resting position is what onDestroy saves.
				if(scrollState == 0){
					// 获取并保存当前位于屏幕第一个的ListView Item
					scrollPosition = trainingList.getFirstVisiblePosition();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	private ArrayList<View> pageViews;
	private ViewPager diagramPager;
	private BannerViewHelper diagramLoader;

	private void initDiagramPager() {
		pageViews = new ArrayList<View>();
		diagramPager = (ViewPager) findViewById(R.id.programme_diagram_viewpager);
		diagramLoader = new BannerViewHelper(this);
		// The icon string is split on ";" and only the first entry is used, taking the text after
		// its first "/", so "a/b.png;c/d.png" gives "b.png". An entry with no "/" is used whole,
		// because indexOf returns -1.
		String[] allIcons = programme.getIcon().split(";");
		String shortName = allIcons[0].substring(allIcons[0].indexOf("/") + 1);
		// programmeType must be a numeric string here, or Integer.valueOf throws.
		String packageDirName = scheduleMediator.getPackageDirName(Integer.valueOf(programmeType));
		String imagePath = Environment.getExternalStorageDirectory()+"/app_data/pt/" + packageDirName + "/" + shortName;
		View view = diagramLoader.createImageItem(imagePath);
		pageViews.add(view);
		// The pager only ever has this one page.
		diagramPager.setAdapter(new DiagramPagerAdapter());
	}

	/**
	 * The receiver stays registered until onDestroy, so this screen closes whenever a schedule is
	 * created while it exists.
	 */
	private void registerScheduleReceiver() {
		IntentFilter filter = new IntentFilter(
				"com.belrevex.magic.action.SCHEDULE_CREATED");
		scheduleReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(scheduleReceiver, filter);
	}
	
	private void restoreListPosition(){
		// 记忆并设置ListView选中之前的的位置
		scrollPosition = PreferenceHelper.getInt("ptplanLastPosition"
				+ programmeType, 0);
		trainingList.setSelection(scrollPosition);
	}

	/**
	 * Serves pageViews with the view itself as the page key. startUpdate, finishUpdate and
	 * restoreState do nothing.
	 */
	private class DiagramPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
	    public int getItemPosition(Object object) {
			// The default PagerAdapter result means pages are never reported as moved or removed,
			// so a data change does not rebuild existing pages.
			return super.getItemPosition(object);
	    }

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across recreation.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}
	}

	@Override
	protected void onDestroy() {
		// 保存当前ListView的位置
		Logger.info("PTPlanActivity", "onDestroy");
		// This uses the same key as restoreListPosition, so the next visit to this programme
		// returns to this position.
		PreferenceHelper.saveInt("ptplanLastPosition" + programmeType, scrollPosition);
		if (scheduleReceiver != null) {
			unregisterReceiver(scheduleReceiver);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is consumed and sent through the back button's listener, so both paths
		// simply call finish.
		case KeyEvent.KEYCODE_BACK: {
			backButton.performClick();
			return true;
		}
		default: {
			return super.onKeyDown(keyCode, event);
		}
		}
	}
}
