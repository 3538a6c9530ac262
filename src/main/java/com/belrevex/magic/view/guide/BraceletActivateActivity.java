/*
 * Walks the user through activating a bracelet as a series of numbered steps held in the static
 * currentStep. Step 1 is the start, 2 the plug-in step, 3 waiting for activation, 4 failure, 5
 * success, 6 rebind and 7 completion. The prev and next buttons branch on currentStep, and so do
 * the results that arrive two ways: as messages 80 to 84 on handler from the sync mediator, and as
 * broadcasts whose intent flags carry 85 to 87. Message 82 is a delayed timeout posted on entering
 * step 2 and is removed on every path that leaves that step by hand. The view moves are done with
 * translate animations and then fixed in place with AbsoluteLayout params.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.lepao.community.LPException;
import com.belrevex.lepao.community.Protocol;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.mediator.DeviceMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.util.DensityUtil;
import com.belrevex.magic.view.home.HomepageActivity;

/**
 * 引导用户手环激活
 *
 */
public class BraceletActivateActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Kept so anonymous listeners and handlers can refer to the activity without the outer-class
	 * syntax.
	 */
	private Activity activity = this;
	private ImageButton backButton;
	private ImageButton prevButton;
	/** 下一步/完成按钮 */
	private Button nextButton;
	/** 提示文字 */
	private TextView tipText;
	private ProgressBar progressBar;
	private TextView tipDetailText;
	private TextView tipDetailLink;
	private RelativeLayout braceletContainer;
	private RelativeLayout chipContainer;
	private RelativeLayout phoneContainer;
	private ImageView chipImage;
	private AlphaAnimation fadeInAnimation;
	private AlphaAnimation fadeOutAnimation;
	/**
	 * Static and public, so it outlives an instance and can be read from other classes; the step
	 * methods below set it to values 1 to 7.
	 */
	public static int currentStep = 1;	
	
	private UserMediator userMediator;
	private BraceletSyncMediator2 braceletSyncMediator;
	private DeviceMediator debugMediator;
	private Protocol protocol;
	
	private BandInitReceiver bandInitReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bracelet_activate);
		
		// Reset because a static value left over from an earlier run of this screen would
		// otherwise decide the first click.
		BraceletActivateActivity.currentStep = 1;
		
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		braceletSyncMediator = (BraceletSyncMediator2) singletonLocator.getService("braceletSyncMediator");
		debugMediator =  (DeviceMediator) singletonLocator.getService("debugMediator");
		protocol = (Protocol) singletonLocator.getService("protocol");
		
		// Registered in onCreate and unregistered in onDestroy, so band-init broadcasts are
		// received for the whole life of the activity.
		registerBandReceiver();
		loadAnimations();
		initViews();
	}
	
	private void registerBandReceiver() {
		bandInitReceiver = new BandInitReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.belrevex.magic.action.BAND_INIT_RESULT");
		registerReceiver(bandInitReceiver, intentFilter);
	}
	
	private void loadAnimations() {
		fadeInAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.fade_in);
		fadeOutAnimation = (AlphaAnimation) AnimationUtils.loadAnimation(activity, R.anim.fade_out);
	}
	
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		tipText = (TextView) findViewById(R.id.tip_text);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		tipDetailText = (TextView) findViewById(R.id.tip_detail_text);
		tipDetailLink = (TextView) findViewById(R.id.tip_detail_link);
		braceletContainer = (RelativeLayout) findViewById(R.id.bracelet_container);
		chipContainer = (RelativeLayout) findViewById(R.id.chip_container);
		phoneContainer = (RelativeLayout) findViewById(R.id.phone_container);
		chipImage = (ImageView) findViewById(R.id.chip);
		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			exitActivity();
			break;
		case R.id.prev:
			goToPreviousStep();
			break;
		case R.id.next:
			goToNextStep();
			break;
		default:
			break;
		}
	}

	private void exitActivity() {
		// The pending timeout is removed so message 82 cannot fire and click buttons after the
		// screen is gone.
		handler.removeMessages(82);
		finish();
	}
	
	private void goToPreviousStep() {
		// Any step from 2 to 7 returns to the step-1 view; at step 1 nothing happens. The chip,
		// its rotation and the phone are animated back, reversing showPlugStep.
		switch (currentStep) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			handler.removeMessages(82);
			currentStep = 1;
			tipText.setText(R.string.guide_activate_bracelet_extract);
			progressBar.setVisibility(View.GONE);
			tipDetailText.setVisibility(View.INVISIBLE);
			tipDetailLink.setVisibility(View.INVISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setText(R.string.common_next_step);
			nextButton.setVisibility(View.VISIBLE);
			braceletContainer.startAnimation(fadeInAnimation);
			braceletContainer.setVisibility(View.VISIBLE);
			animateTo(chipContainer, new Point(0, 0));
			// Rotates from -152 to 0 degrees, the reverse of the turn applied in showPlugStep.
			RotateAnimation ra = new RotateAnimation(-152, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			ra.setDuration(600);
			ra.setFillAfter(true);
			chipImage.startAnimation(ra);
			animateTo(phoneContainer, new Point(DensityUtil.dip2px(activity, 400), 0));
			break;
		default:
			break;
		}
	}
	
	private void goToNextStep() {
		Logger.info("BraceletActivateActivity", "currentStep = " + currentStep);
		switch (currentStep) {
		case 1:
			// On a supported device another guide opens and currentStep stays 1; otherwise the
			// plug step starts with a 5 × 1000 = 5000 ms timeout as message 82.
			if (debugMediator.isSupportedDevice()) {
				Logger.info("BraceletActivateActivity", "手机是国内模式");
				startActivity(new Intent(activity, NationalStandardGuideActivity.class));
			} else {
				showPlugStep();
				handler.sendEmptyMessageDelayed(82, 5 * 1000);
			}
			break;
		case 2:
			// The timeout is cancelled first so it cannot fire again after a manual next.
			handler.removeMessages(82);
			// Activation starts only when plugged in; otherwise a tip is shown and the step stays
			// at 2.
			if (protocol.isPluggedIn()) {
				currentStep = 3;
				tipText.setText(R.string.guide_activate_wait);
				progressBar.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.INVISIBLE);
				braceletSyncMediator.activateBracelet(userMediator.getUser(), handler);
			} else {
				ToastHelper.showToast(R.string.guide_activate_plug_tip, activity);
			}
			break;
		// Steps 3 and 4 have no case because the next button is hidden in both.
		case 5:
			Intent intent = new Intent(activity, BraceletNewGuideActivity.class);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);
			finish();
			break;
		case 6:
			// Rebind; the outcome arrives on handler as one of its messages.
			braceletSyncMediator.initBracelet(userMediator.getUser(), handler);
			break;
		case 7:
			// The device id is uploaded in the background while the homepage opens and this screen
			// finishes.
			sendBraceletActivated();
			startActivity(new Intent(activity, HomepageActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
	
	private void showPlugStep() {
		currentStep = 2;
		tipText.setText(R.string.guide_activate_plug);
		prevButton.setVisibility(View.VISIBLE);
		
		braceletContainer.startAnimation(fadeOutAnimation);
		braceletContainer.setVisibility(View.INVISIBLE);
		// The chip makes a first move here; after the phone animation ends, the listener moves it
		// again from this position.
		animateTo(chipContainer, new Point(DensityUtil.dip2px(this, -140), DensityUtil.dip2px(this, -80)));
		RotateAnimation ra = new RotateAnimation(0, -152, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(600);
		ra.setFillAfter(true);
		chipImage.startAnimation(ra);
		// The phone is translated from its current left and top to (0, 0). Example: at left 300,
		// top 100, the animation moves it by -300 and -100.
		float startX = phoneContainer.getLeft();
		float startY = phoneContainer.getTop();
		TranslateAnimation a = new TranslateAnimation(0, 0 - startX, 0, 0 - startY);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setDuration(600);
		a.setRepeatCount(0);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Clearing the animation would put the view back at its layout position, so layout
				// params at (0, 0) are applied right after to hold it there.
				phoneContainer.clearAnimation();
				AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(phoneContainer.getWidth(), phoneContainer.getHeight(), 0, 0);
				phoneContainer.setLayoutParams(lp);
				BraceletActivateActivity.this.animateTo(chipContainer, new Point(DensityUtil.dip2px(activity, -140), DensityUtil.dip2px(activity, 28)));
			}
		});
		phoneContainer.startAnimation(a);
	}
	
	private void sendBraceletActivated() {
		Logger.info("BraceletActivateActivity", "sendBraceletActivated");
		// Runs off the main thread; both exception types are only printed and the task returns
		// null.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				try {
					String deviceId = String.valueOf(protocol.getDeviceId());
					Logger.info("BraceletActivateActivity", "deviceId = " + deviceId);
					// A device id of -1 is sent as an empty string; any other value is sent as its
					// decimal text, for example 12345 as "12345".
					deviceId = deviceId.equals("-1") ? "" : deviceId;
					userMediator.updateDeviceId(deviceId);
				} catch (LPException e) {
					e.printStackTrace();
				} catch (MCException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute();
	}
	
	private void showActivateSuccess() {
		currentStep = 5;
		tipText.setText(R.string.guide_activate_success);
		progressBar.setVisibility(View.GONE);
		tipDetailText.setVisibility(View.INVISIBLE);
		nextButton.setText(R.string.common_next_step);
		nextButton.setVisibility(View.VISIBLE);
	}
	
	private void showActivateFailed() {
		currentStep = 4;
		progressBar.setVisibility(View.GONE);
		tipDetailText.setText(R.string.guide_activate_failed);
		tipDetailText.setVisibility(View.VISIBLE);
		tipDetailLink.setVisibility(View.VISIBLE);
		tipDetailLink.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, BraceletDebugHelpActivity.class);
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Request code 0; a result code of 100 from this or any other launched activity is
				// handled in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 100) {
			// Clicking prev at step 4 goes through goToPreviousStep back to the step-1 view.
			prevButton.performClick();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showRebindStep() {
		currentStep = 6;
		progressBar.setVisibility(View.GONE);
		tipText.setText(R.string.guide_activated);
		tipDetailText.setText(R.string.sync_dialog_rebind_tip);
		tipDetailText.setVisibility(View.VISIBLE);
		nextButton.setText(R.string.sync_dialog_rebind);
		nextButton.setVisibility(View.VISIBLE);
	}
	
	private void showActivatedComplete() {
		currentStep = 7;
		progressBar.setVisibility(View.GONE);
		tipText.setText(R.string.guide_activated);
		tipDetailText.setText(R.string.guide_activate_success_tip);
		tipDetailText.setVisibility(View.VISIBLE);
		nextButton.setText(R.string.common_complete);
		nextButton.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(bandInitReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// The headset-plug receiver is registered in onResume and unregistered here, so it is
		// active only while the screen is in the foreground.
		unRegisterHeadsetPlugReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		registerHeadsetPlugReceiver();			
	}

	class BandInitReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The result code travels in the intent flags rather than in an extra.
			int result = intent.getFlags();
			Logger.info("BraceletActivateActivity", "onReceive: flag = " + result);
			switch (result) {
			case 85:
				// At step 2 this only cancels the timeout; the step does not change.
				if (currentStep == 2) {
					handler.removeMessages(82);
				}
				break;
				
			case 86:
				// Example: at step 1 the plug step is shown first (currentStep 2), then
				// showActivateFailed sets 4; at step 2 the timeout is cancelled before the failure
				// view.
				if (currentStep == 1) {
					showPlugStep();
				} else if (currentStep == 2) {
					handler.removeMessages(82);
				}
				showActivateFailed();
				break;

			case 87:
				// At step 4 activation is retried directly, reusing the step-3 setup and also
				// hiding the failure detail and link; at step 2 it acts like pressing next.
				if (currentStep == 4) {
					if (protocol.isPluggedIn()) {
						currentStep = 3;
						tipText.setText(R.string.guide_activate_wait);
						progressBar.setVisibility(View.VISIBLE);
						nextButton.setVisibility(View.INVISIBLE);
						tipDetailText.setVisibility(View.INVISIBLE);
						tipDetailLink.setVisibility(View.INVISIBLE);
						braceletSyncMediator.activateBracelet(userMediator.getUser(), handler);
					} else {
						ToastHelper.showToast(R.string.guide_activate_plug_tip, context);
					}
				} else if (currentStep == 2) {
					goToNextStep();
				}
				break;
				
			default:
				break;
			}
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 84:
				// Both 84 and 81 record that the bracelet is bound, keyed by userId; 84
				// leads to the final step and 81 to the success step.
				PreferenceHelper.saveBoolean(MainApplication.getInstance().userId, 
						"1_0_BLE_BRACELET_BINDED", true);
				// Message 84 leads to step 7; the device id is sent later, when Complete is
				// pressed.
				showActivatedComplete();
				break;

			case 81:
				PreferenceHelper.saveBoolean(MainApplication.getInstance().userId, 
						"1_0_BLE_BRACELET_BINDED", true);
				// Message 81 leads to step 5 and sends the device id at once, since step 5's next
				// button leaves the screen without sending it.
				showActivateSuccess();
				sendBraceletActivated();
				break;

			case 80:
				showActivateFailed();
				break;

			case 83:
				showRebindStep();
				break;
				
			// plug check timeout after entering the plug step
			case 82:
				if (protocol.isPluggedIn()) {
					// Plugged in: the click runs goToNextStep, which at step 2 starts activation;
					// not plugged in: the failure view is shown.
					nextButton.performClick();
				} else {
					showActivateFailed();
				}
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
        	// Back is routed through the back button so it also removes the pending timeout before
        	// finishing; returning true consumes the key.
        	backButton.performClick();
        	return true;
        }
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Moves a view from its current left and top to a point in its parent's coordinates. Example:
	 * left 100, top 50, target (-140, 28) gives a translation of -240 and -22 over 500 ms; the
	 * listener then fixes the view at the target.
	 */
	public void animateTo(View v, Point point) {
        float startX = v.getLeft();
        float startY = v.getTop();
        // Converts the int coordinates to float for the translation.
        float endX = Float.valueOf(String.valueOf(point.x)).floatValue();
        float endY = Float.valueOf(String.valueOf(point.y)).floatValue();
        TranslateAnimation ta = new TranslateAnimation(0, endX - startX, 0, endY - startY);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setDuration(500);
        ta.setRepeatCount(0);
        ta.setAnimationListener(new PositionAnimationListener(activity, v, (int) endX, (int) endY));
        v.startAnimation(ta);
    }
	
	@SuppressWarnings("deprecation")
	class PositionAnimationListener implements Animation.AnimationListener {
        private View view;
        private Activity activity;
        private int targetX;
        private int targetY;
        
        PositionAnimationListener(Activity activity, View view, int targetX, int targetY) {
            this.view = view;
            this.activity = activity;
            this.targetX = targetX;
            this.targetY = targetY;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Cleared first, then repositioned, so the view stays where the animation ended
            // instead of jumping back.
            view.clearAnimation();
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(view.getWidth(), view.getHeight(), targetX, targetY);
            view.setLayoutParams(lp);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
