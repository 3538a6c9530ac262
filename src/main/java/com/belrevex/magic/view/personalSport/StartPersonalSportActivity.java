/*
 * Drives the screen for a running personal workout. It reads shared workout state from a
 * SportMediator, starts and stops a TimerService, and binds a LocationService. It refreshes time,
 * distance, speed, calories and a circular progress bar whenever those services broadcast the
 * TIMER or LOCATION actions. On the first resume with no recording it marks one as started and
 * opens TimerGoActivity; that screen's result then calls initSportState, which wires the buttons,
 * starts the timer and binds location. A lock mode blocks clicks and some keys and holds a
 * bright-screen wake lock until the slider is dragged far enough right, and finishing or exiting
 * goes through releaseResources.
 */
package com.belrevex.magic.view.personalSport;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.component.SlidableButton;
import com.belrevex.magic.component.progressBar.CircleProgressBarPS;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.sports.PersonalSport;
import com.belrevex.magic.receiver.PendingNotificationReceiver;
import com.belrevex.magic.service.LocationService;
import com.belrevex.magic.service.TimerService;
import com.belrevex.magic.util.MyAnimationsUtil;
import com.belrevex.magic.util.SportDataTransferUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.home.TimerGoActivity;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StartPersonalSportActivity extends BaseActivity implements
		View.OnClickListener {
	private Activity activity = this;
	/**
	 * Uses the default locale's number format; updateStats fixes it to exactly two fraction digits
	 * before each use.
	 */
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	/**
	 * Time of the last accepted click in milliseconds, used by onClick to drop clicks that arrive
	 * less than 500 ms later.
	 */
	private long lastClickTime;
	private ImageButton backButton;
	private ImageButton nextButton;
	private Button lockButton;
	private Button musicButton;

	private TextView kmText;
	private TextView speedText;
	private TextView calorieText;

	// variables related to time
	private static int savedSeconds = 0;

	/**
	 * Reads the second count back from the mediator rather than from the intent, then refreshes
	 * the timer text, the target state and the progress bar.
	 */
	public class TimerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onResume carries only this action, and this check keeps any
			// other intent from updating the display.
			if (intent.getAction().equals("com.belrevex.magic.action.TIMER")) {
				int seconds = sportMediator.getSeconds();
				timerText.setText(TimeUtil.formatTimeFromSecondCount(seconds));
				
				checkTargetReached();
				
				double progress = 0.0d;	// [0, 1]
				double targetDistance;
				int targetTime;
				
				// Pace 1 has no target and leaves progress at 0; pace 2 treats getMaxSpeed() times
				// 1000 as a distance target; pace 3 treats getStepCount() times 60 as a time
				// target in seconds.
				switch (sportMediator.getPace()) {
					case 1:
						break;
					case 2:
						// Example: with getMaxSpeed() of 5 the target is 5000, and a distance of
						// 2500 gives 0.5, shown as 50 on the bar.
						targetDistance = sportMediator.getMaxSpeed() * 1000;
						progress = sportMediator.getDistance() / targetDistance;
						break;
					case 3:
						// Example: a getStepCount() of 30 gives an 1800 second target, so at 900
						// seconds progress is 0.5.
						targetTime = sportMediator.getStepCount() * 60;
						progress = (sportMediator.getSeconds() * 1.0 / targetTime) * 1.0;
						break;
					default:
						break;
				}
				
				if (progress <= progressBar.getMax()) {
					Logger.error("StartPersonalSportActivity", "progress" + progress);
					// The fraction is scaled by 100 to match the max of 100 set in initViews.
					progressBar.setProgress(progress * 100);
				}
				
			}
		}
	}

	/**
	 * Registered in initSportState and unregistered in releaseResources or when the location
	 * service disconnects.
	 */
	public class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateStats();
		}
	}

	/**
	 * Recomputes all three stat texts from the mediator's distance and second count, so it can run
	 * at any time, including from onResume before any broadcast arrives.
	 */
	private void updateStats() {
		double distance = sportMediator.getDistance();
		int seconds = sportMediator.getSeconds();
		Logger.info("StartPersonalSportActivity", "typeId = " + sportMediator.getSportType());
		
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		final double k = 1000.0;
		double hours = seconds;
		// The variable named hours holds the raw second count, so speed is kilometers times 3600
		// over seconds; 3000 in 1200 seconds gives 3 * 3600 / 1200 = 9.00.
		double speed = distance / k * 3600 / hours;
		
		// With zero seconds the double division above yields Infinity or NaN, so fixed zero texts
		// are shown unless both distance and seconds are positive.
		if (distance > 0.0 && seconds > 0) {
			kmText.setText(numberFormat.format(distance / 1000.0));
			speedText.setText(numberFormat.format(speed));
			
			// Passes distance times 60 over the second count (150 for 3000 in 1200 seconds), the
			// user's weight and the elapsed minutes (20 here); the result is truncated to an int.
			int calorie = (int) SportDataTransferUtil
					.calculateCalorie(distance * 60.0 / hours,
							userMediator.getUser().getWeight(), seconds / 60.0);
			calorieText.setText(String.valueOf(calorie));
		} else {
			kmText.setText("0.00");
			speedText.setText("0.00");
			calorieText.setText("0");
		}
	}

	/**
	 * Looks up the views and sets their fixed state; only the lock button gets its click listener
	 * here, and the rest are wired in initSportState.
	 */
	public void initViews() {
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// This wake lock is acquired by the lock button and released when the slider unlocks the
		// screen.
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"My Lock");

		unlockedView = (ImageView) findViewById(R.id.unlocked);
		lockedBgView = (ImageView) findViewById(R.id.locked_bg);

		lockedView = (SlidableButton) findViewById(R.id.locked);
		lockedLayout = (RelativeLayout) findViewById(R.id.locked_layout);

		// buttons
		backButton = (ImageButton) findViewById(R.id.back);
		// The back button is hidden and the next button becomes the entry to MapActivity, with its
		// image cleared so only the map background shows.
		backButton.setVisibility(View.INVISIBLE);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setBackgroundResource(R.drawable.personalsport_map_btn);
		nextButton.setImageDrawable(null);
		findViewById(R.id.title).setVisibility(View.INVISIBLE);

		timerText = (TextView) findViewById(R.id.timerTextView);

		// bottom logic buttons

		musicButton = (Button) findViewById(R.id.sport_music);
		lockButton = (Button) findViewById(R.id.sport_lock);
		lockButton.setOnClickListener(this);

		// texts - km, km/h, kcal
		kmText = (TextView) findViewById(R.id.km);
		speedText = (TextView) findViewById(R.id.km_per_hour);
		calorieText = (TextView) findViewById(R.id.calorie);

		progressBar = (CircleProgressBarPS) findViewById(R.id.circle);
		// Progress is set as a percentage, so the max is 100.
		progressBar.setMax(100);
		finishButton = (Button) findViewById(R.id.btn_finish);
		pauseButton = (ImageButton) findViewById(R.id.btn_pause);
	}

	// program logic
	private SportMediator sportMediator;
	private UserMediator userMediator;
	private Intent locationIntent;
	private ServiceConnection locationConnection;
	private LocationReceiver locationReceiver;
	private TimerReceiver timerReceiver;

	/**
	 * True while the timer should be counting; the pause button flips it and picks its icon from
	 * it.
	 */
	private boolean isRunning = false;
	private Intent timerIntent = null;

	private RelativeLayout lockedLayout;
	private ImageView lockedBgView;
	private ImageView unlockedView;
	private SlidableButton lockedView;
	/**
	 * While true, onClick ignores every click and onKeyDown swallows Home, Menu and Back.
	 */
	private boolean isLocked = false;

	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	private Timer timer;
	private TimerTask timerTask;

	/**
	 * Each flag makes its target alert fire at most once per activity instance.
	 */
	private boolean distanceTargetReached = false;
	private boolean timeTargetReached = false;

	private ImageButton pauseButton;
	private Button finishButton;
	private TextView timerText;

	private CircleProgressBarPS progressBar;

	/**
	 * Marks the mediator active before starting TimerService and shows the current count at once,
	 * so the text is right before the first broadcast.
	 */
	private void startTimer() {
		Log.i("StartPersonalSportActivity", "init timer");
		int seconds = sportMediator.getSeconds();
		timerText.setText(TimeUtil.formatTimeFromSecondCount(seconds));
		timerIntent = new Intent(activity, TimerService.class);
		sportMediator.setActive(true);
		startService(timerIntent);
	}

	/**
	 * Stops the service only if this instance started it, but always marks the mediator inactive.
	 */
	private void stopTimer() {
		// timer started previously, thus stop timer
		if (timerIntent != null) {
			stopService(timerIntent);
			timerIntent = null;
		}
		sportMediator.setActive(false);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ps_start_v2);

		// Both mediators come from the base class's service locator, so workout state outlives
		// this activity and is shared with the services.
		sportMediator = (SportMediator) singletonLocator
				.getService("personalSportMediator");
		userMediator = (UserMediator) singletonLocator.getService("userMediator");

		initViews();

	}

	/**
	 * Runs when TimerGoActivity, started with request code 2 in onResume, returns; neither code is
	 * checked, so any return starts the session.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		initSportState();
		// 给跑步按钮加抖动动画
		nextButton.startAnimation(MyAnimationsUtil
				.getPersonalSportShakeAnimation());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final ImageView layout = (ImageView) findViewById(R.id.bg);
		final int offset = 150;
		final int x1 = 15;
		// The furthest left margin the slider may take: background width minus slider width minus
		// the 15 px start inset; a 600 px background and a 100 px slider give 485.
		final int maxMargin = layout.getWidth()// 应该是测量layout的宽度
				- lockedView.getWidth() - x1;

		// A release counts only if the slider had been touched; every other event, including a
		// release without a touch, falls to the drag branch.
		if (event.getAction() == MotionEvent.ACTION_UP && lockedView.getTouched()) {
			// 当松开时,跟随按钮
			lockedView.setTouched(false);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockedView
					.getLayoutParams();
			Logger.error("move", "lockedView.getWidth()----->"
					+ lockedView.getWidth());
			Logger.error("move", "slideBg.getWidth()----->"
					+ layout.getWidth());
			Logger.error("move", "lp.leftMargin----->" + lp.leftMargin);
			// With the numbers above, the screen unlocks when the slider is released past a left
			// margin of 470, that is within 15 px of the end.
			if (lp.leftMargin > maxMargin - x1) {
				lockedLayout.setVisibility(View.INVISIBLE);
				unlockedView.setVisibility(View.VISIBLE);

				isLocked = false;
				enableButtons();

				// The lock is acquired only by the lock button, so the isHeld check skips the
				// release when it is not held.
				if (wakeLock.isHeld())
					wakeLock.release(); // 释放wake lock,锁屏功能不会影响systems suspend.

				RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) lockedView
						.getLayoutParams();
				lp.leftMargin = x1;// 复原到原点
				lockedView.setLayoutParams(lp1);

				// Returning true consumes this release; every other path returns false.
				return true;// 不需要再move了

			} else {
				unlockedView.setVisibility(View.VISIBLE);

				// Moves the slider from its current margin back to zero over 500 ms with
				// acceleration; the listener then resets the margin to the 15 px start so the view
				// stays where the animation ended.
				Animation tAnim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.ABSOLUTE,
						0 - lp.leftMargin, Animation.RELATIVE_TO_SELF,
						0, Animation.ABSOLUTE, 0);

				tAnim.setStartOffset(0);
				tAnim.setDuration(500);
				tAnim.setFillBefore(true);

				tAnim.setInterpolator(new AccelerateInterpolator());
				tAnim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						// The slider's locked flag is held true only while the snap-back animation
						// runs.
						lockedView.setLocked(true);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						lockedView.setLocked(false);
						lockedView.setTouched(false);
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lockedView
								.getLayoutParams();
						lp.leftMargin = x1;// 复原到原点
						lockedView.setLayoutParams(lp);
					}
				});

				lockedView.startAnimation(tAnim);
			}

		} else {
			// 当拖拽时,让ImageView随触点移动
			int moveX = Math.min(maxMargin, Math.max(0, (int) event
					.getX() - offset));

			// The slider's left edge follows the touch x minus 150, clamped to 0 through
			// maxMargin; a touch at x 400 slides it to 250.
			lockedView.slideTo(moveX);
			unlockedView.setVisibility(View.INVISIBLE);
		}
		return false;

	}

	/**
	 * Called when locking; together with the isLocked check in onClick, this keeps the five
	 * buttons inert until unlock.
	 */
	private void disableButtons() {
		nextButton.setClickable(false);
		musicButton.setClickable(false);
		lockButton.setClickable(false);
		finishButton.setClickable(false);
		pauseButton.setClickable(false);
	}

	private void enableButtons() {
		nextButton.setClickable(true);
		musicButton.setClickable(true);
		lockButton.setClickable(true);
		finishButton.setClickable(true);
		pauseButton.setClickable(true);
	}

	private void initSportState() {
		int seconds = sportMediator.getSeconds();

		// Recording and active with time counted resumes counting; recording but paused shows the
		// play icon and the frozen time; zero seconds is a fresh start. When not recording with a
		// nonzero count, no case matches and the timer is left alone.
		if (sportMediator.isRecording() && sportMediator.isActive() && seconds != 0) {
			pauseButton.setImageResource(R.drawable.sel_ps_btn_pause);
			isRunning = true;
			startTimer();
		} else if (sportMediator.isRecording() && !sportMediator.isActive() && seconds != 0) {
			pauseButton.setImageResource(R.drawable.ps_playbtn_selector_v2);
			isRunning = false;
			timerText.setText(TimeUtil.formatTimeFromSecondCount(seconds));
		} else if (seconds == 0) {
			pauseButton.setImageResource(R.drawable.sel_ps_btn_pause);
			isRunning = true;
			startTimer();
		}

		// Listeners are set here, so until this runs only the lock button reacts to clicks.
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		
		musicButton.setOnClickListener(this);
		
		finishButton.setOnClickListener(this);
		pauseButton.setOnClickListener(this);

		locationIntent = new Intent(StartPersonalSportActivity.this,
				LocationService.class);

		locationConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				StartPersonalSportActivity.this
						.unregisterReceiver(locationReceiver);
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

			}
		};

		// BIND_AUTO_CREATE creates the location service if needed; releaseResources later both
		// unbinds and stops it.
		bindService(locationIntent, locationConnection, Context.BIND_AUTO_CREATE);

		// register receiver trigger by service
		locationReceiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belrevex.magic.action.LOCATION");
		filter.setPriority(Integer.MAX_VALUE);// 第一时间接收此过滤器收到的广播。
		registerReceiver(locationReceiver, filter);

	}

	/**
	 * The mediator builds the result from its current state before releaseResources clears
	 * distance, seconds and locations, so this order must hold.
	 */
	private void finishSport() {
		long endTime = System.currentTimeMillis();

		PersonalSport ps = sportMediator.finishSport(endTime, userMediator
				.getUser().getWeight());

		stopTimer();
		Intent intent = new Intent(activity,
				PersonalSportResultActivity.class);

		intent.putExtra("personalSport", ps);

		releaseResources();
		startActivity(intent);
		finish();
	}
	
	/**
	 * Relies on initSportState having run, since it uses the location intent, connection and
	 * receiver that method sets.
	 */
	private void releaseResources() {
		unbindService(locationConnection); // 定位结束,解绑service,释放内存
		stopService(locationIntent);
		unregisterReceiver(locationReceiver);
		if (timerReceiver != null) {
			unregisterReceiver(timerReceiver);
			timerReceiver = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask = null;
		}
		// Resets the shared mediator so the next session starts with no recording, zero distance
		// and time, and no samples; isRunning goes back to true to match a fresh start.
		sportMediator.setRecording(false);
		sportMediator.setDistance(0.0d);
		sportMediator.setSeconds(0);
		sportMediator.setAltitudes(null);
		sportMediator.setSpeeds(null);
		sportMediator.setCadences(null);
		sportMediator.getLocations().clear();
		isRunning = true;
		savedSeconds = 0;
	}

	/**
	 * When no recording exists, this starts one and opens the countdown screen with request code
	 * 2. onActivityResult then calls initSportState; a screen made anew during a recording calls
	 * it here. The timer receiver is registered on every resume and removed in onPause, so it
	 * only updates a visible screen.
	 */
	@Override
	protected void onResume() {
		double dis = sportMediator.getDistance();
		if (!sportMediator.isRecording()) {

			sportMediator.setRecording(true);
			long startTime = System.currentTimeMillis();
			sportMediator.setStartTime(startTime);
			Intent intent = new Intent();
			intent.setClass(activity, TimerGoActivity.class);
			startActivityForResult(intent, 2);
		} else if (locationConnection == null) {
			initSportState();
		}
		updateStats();
		dis = sportMediator.getDistance();

		// A new receiver is made on each resume because onPause unregisters it and sets the field
		// to null.
		timerReceiver = new TimerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belrevex.magic.action.TIMER");
		filter.setPriority(Integer.MAX_VALUE);// 第一时间接收此过滤器收到的广播。
		registerReceiver(timerReceiver, filter);

		int seconds = sportMediator.getSeconds();
		timerText.setText(TimeUtil.formatTimeFromSecondCount(seconds));

		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (timerReceiver != null) {
			unregisterReceiver(timerReceiver);
			timerReceiver = null;
		}
	}

	/**
	 * Alerts once when the pace 2 distance target or the pace 3 time target is first met; pace 1
	 * has no target.
	 */
	private void checkTargetReached() {
		switch (sportMediator.getPace()) {
			case 1:
				break;
			case 2:
				double targetDistance = sportMediator.getMaxSpeed() * 1000;
				if (sportMediator.getDistance() >= targetDistance && !distanceTargetReached) {
					distanceTargetReached = true;
					vibrateAndBroadcastTarget();
				}
				break;
			case 3:
				int targetTime = sportMediator.getStepCount() * 60;
				if (sportMediator.getSeconds() >= targetTime && !timeTargetReached) {
					timeTargetReached = true;
					vibrateAndBroadcastTarget();
				}
				break;
			default:
				break;
		}
	}
	
	private void vibrateAndBroadcastTarget() {
		Vibrator vibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);
		// Android reads this as alternating off and on durations in milliseconds, starting with a
		// 100 ms wait; -1 plays the pattern once without repeating.
		long[] pattern = { 100, 10, 100, 1000 };
		vibrator.vibrate(pattern, -1);
		// Other components can react to a reached target through this broadcast action.
		sendBroadcast(new Intent("com.belrevex.magic.action.TARGET_REACHED"));
	}

	/**
	 * Tries the standard music player action first. If starting it throws, it works down a fixed
	 * list of package names, moving to the next one only when the previous lookup throws, and
	 * stops at the first package found.
	 */
	private void openMusicPlayer() {
		PackageManager pm = getPackageManager();
		try {
			Intent intent = new Intent();
			intent.setAction(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(intent);
		} catch (Exception e) {
			try {
				if (pm.getPackageInfo("com.android.music", 0) != null) {
					startActivity(pm
							.getLaunchIntentForPackage("com.android.music"));
				}
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				try {
					if (pm.getPackageInfo("com.htc.music", 0) != null) {
						startActivity(pm
								.getLaunchIntentForPackage("com.htc.music"));
					}
				} catch (PackageManager.NameNotFoundException e2) {
					e2.printStackTrace();
					try {
						if (pm.getPackageInfo("com.sonyericsson.music", 0) != null) {
							startActivity(pm
									.getLaunchIntentForPackage("com.sonyericsson.music"));
						}
					} catch (PackageManager.NameNotFoundException e3) {
						e3.printStackTrace();
						// This step skips the installed check and instead catches any exception
						// from the launch.
						try {
							startActivity(getPackageManager()
									.getLaunchIntentForPackage(
											"com.sec.android.app.music"));
						} catch (Exception e4) {
							e4.printStackTrace();
							try {
								// 检查小米的音乐播放器
								if (pm.getPackageInfo("com.miui.player", 0) != null) {
									startActivity(pm
											.getLaunchIntentForPackage("com.miui.player"));
								}
							} catch (PackageManager.NameNotFoundException e5) {
								e5.printStackTrace();
								try {
									// 检查魅族的音乐播放器
									if (pm.getPackageInfo(
											"com.meizu.media.music", 0) != null) {
										startActivity(pm
												.getLaunchIntentForPackage("com.meizu.media.music"));
									}
								} catch (PackageManager.NameNotFoundException e6) {
									e6.printStackTrace();
								}

							}

						}

					}
				}

			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// savedSeconds is stored as a long and cast back to an int on restore.
		outState.putLong("second", savedSeconds);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedSeconds = (int) savedInstanceState.getLong("second");
	}

	/**
	 * Slides the screen down out of view as it closes.
	 */
	private void exitActivity() {
		finish();
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While locked, Home, Menu and Back are consumed, and other keys fall through to the
		// default handling.
		if (this.isLocked) {
			// disable the keys that causing dialog to show up
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		} else {
			switch (keyCode) {
			// When unlocked, Back never leaves directly; it offers a full exit or sending the app
			// to the background.
			case KeyEvent.KEYCODE_BACK:
				// show user the options on top of the normal operation
				CustomDialog.Builder builder = new CustomDialog.Builder(this);
				builder.setTitle(R.string.common_warm_tip);
				builder.setMessage(R.string.ps_advice_background_running);
				builder.setPositiveButton(R.string.ps_exit_completely,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								// A full exit stops the timer, releases the services, closes every
								// activity and the home page, and schedules a reminder alarm
								// before ending the process.
								stopTimer();
								releaseResources();
								MainApplication.getInstance()
										.finishAllActivities();
								// finish the homepage
								MainApplication.getInstance()
										.finishHomepage();
								scheduleNotification();

								android.os.Process.killProcess(android.os.Process.myPid());

								ActivityManager am = (ActivityManager) StartPersonalSportActivity.this
										.getSystemService(Context.ACTIVITY_SERVICE);
								am.killBackgroundProcesses(StartPersonalSportActivity.this.getPackageName());
								System.exit(0);
							}
						});

				builder.setNegativeButton(R.string.ps_run_in_background,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									android.content.DialogInterface dialog,
									int which) {
								// Running in the background only shows the home screen; this
								// activity is not finished and no service is stopped.
								Intent intent = new Intent(
										Intent.ACTION_MAIN);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addCategory(Intent.CATEGORY_HOME);
								StartPersonalSportActivity.this
										.startActivity(intent);
							}
						});

				builder.show();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets a one-shot alarm for 10:00:00.000 on the date TimeUtil.afterDate returns for an offset
	 * of 3 from now, delivered to PendingNotificationReceiver with request code 3.
	 */
	private void scheduleNotification() {
		Calendar calDate = Calendar.getInstance();
		calDate.setTime(TimeUtil.afterDate(new Date(), 3));
		calDate.set(Calendar.HOUR_OF_DAY, 10); // 定制的时间
		calDate.set(Calendar.MINUTE, 00);
		calDate.set(Calendar.SECOND, 00);
		calDate.set(Calendar.MILLISECOND, 00);

		PendingIntent sender;

		Intent intent = new Intent(this, PendingNotificationReceiver.class);
		sender = PendingIntent.getBroadcast(this, 3, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);

		AlarmManager alarm = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; setting it again with the same
		// request code and intent replaces the earlier alarm.
		alarm.set(AlarmManager.RTC_WAKEUP, calDate.getTimeInMillis(), sender);
	}

	@Override
	public void onClick(View v) {
		
		// The lock check runs before the debounce, so clicks made while locked do not move
		// lastClickTime.
		if (!this.isLocked) {
			final int minClickInterval = 500;
			long currentTime = System.currentTimeMillis();
			// Example: after a click accepted at 1000 ms, a click at 1300 ms is dropped and
			// lastClickTime stays 1000.
			if (currentTime - lastClickTime < minClickInterval) {
				// do nothing in case of frequent repeated clicks
				return;
			}
			lastClickTime = currentTime;
			switch (v.getId()) {
				case R.id.back:
					exitActivity();
					break;
				case R.id.next:
					
					Intent intent = new Intent(activity,MapActivity.class);
					startActivity(intent);
					
					break;
	
				case R.id.btn_pause:
					// Pause toggles only during a recording: while running it shows the play icon
					// and stops the timer; while paused it shows the pause icon and restarts the
					// timer.
					if (sportMediator.isRecording()) {
						if (isRunning) // reverse
						{
							pauseButton.setImageResource(R.drawable.ps_playbtn_selector_v2);
							stopTimer();
						} else {
							pauseButton.setImageResource(R.drawable.sel_ps_btn_pause);
							startTimer();
						}
						isRunning = !isRunning;
					}
					break;
	
				case R.id.btn_finish:
					if (sportMediator.isRecording()) {
						
						double targetDistance = sportMediator.getMaxSpeed() * 1000;
						double targetTime = sportMediator.getStepCount() * 60;
						int pace = sportMediator.getPace();
						// Fewer than two locations, or a distance of at most 0.01, counts as no
						// workout; confirming discards it without a result screen.
						if (sportMediator.getLocations().size() < 2
								|| sportMediator.getDistance() <= 0.01) {
							CustomDialog.Builder cdBuilder = new CustomDialog.Builder(
									activity);
							cdBuilder.setTitle(R.string.common_tip);
							cdBuilder.setMessage(R.string.ps_no_sport_detected_confirm_exit);
							cdBuilder.setPositiveButton(R.string.common_confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												android.content.DialogInterface dialog,
												int arg1) {
											stopTimer();
											releaseResources();
											exitActivity();
										}
									});
							cdBuilder.setNegativeButton(R.string.common_cancel,
									null);
							cdBuilder.show();
						} else if ((pace == 2 && targetDistance > sportMediator.getDistance()) ||
								(pace == 3 && targetTime > sportMediator.getSeconds())) {
							// Reached when a pace 2 distance or pace 3 time target is not yet met;
							// confirming still records the workout.
							CustomDialog.Builder cdBuilder = new CustomDialog.Builder(
									activity);
							cdBuilder.setTitle(R.string.common_tip);
							cdBuilder.setMessage(R.string.ps_target_not_achieved_confirm_exit);
							cdBuilder.setPositiveButton(R.string.common_confirm,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												android.content.DialogInterface dialog,
												int arg1) {
											finishSport();
										}
									});
							cdBuilder.setNegativeButton(R.string.common_cancel,
									null);
							cdBuilder.show();
						} else {
							// Targets are met or none is set, so the result is recorded at once.
							finishSport();
						}
	
					}
	
					break;
				case R.id.sport_music:
					// music control
					openMusicPlayer();
					break;
				case R.id.sport_lock:
					// lock screen
					isLocked = true;
					// Locking disables the buttons, keeps the screen bright and shows the slider
					// overlay; only a drag in onTouchEvent undoes it.
					disableButtons();
					wakeLock.acquire();
					lockedLayout.setVisibility(View.VISIBLE);
					break;
	
			}
		}
	}
}
