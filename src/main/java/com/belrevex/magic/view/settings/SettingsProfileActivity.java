/*
 * Profile screen showing the nickname, avatar and either the email or a platform-id row. From it
 * the user can open the avatar or detail editing screens and log out. The nickname and avatar are
 * reloaded in onResume, so edits made in SettingsAvatarActivity appear on return. Both the
 * hardware back key and the top-bar back button leave with a slide-down animation. Logout always
 * asks for confirmation and then resets the mediators' state before opening WelcomeActivity.
 */
package com.belrevex.magic.view.settings;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.BraceletSyncMediator;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.ImageTransferUtil;
import com.belrevex.magic.view.welcome.WelcomeActivity;

public class SettingsProfileActivity extends BaseActivity implements View.OnClickListener{
	private Activity context = this;

	private RelativeLayout basicInfoContainer;
	private ImageView avatarView;
	private TextView nicknameView;
	private RelativeLayout detailInfoContainer;
	private Button exitView;

	private ImageButton backButton;
	private UserMediator userMediator;
	private SportMediator personalSportMediator;
	private PersonalTrainingMediator scheduleMediator;
	private BraceletSyncMediator bleBraceltSyncMediator;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_profile_v2);
		MainApplication.getInstance().addActivity(this);

		// Four mediators fetched by key. performExit uses the sport, schedule and bracelet ones
		// alongside userMediator.
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		personalSportMediator = (SportMediator) singletonLocator.getService("personalSportMediator");
		scheduleMediator = (PersonalTrainingMediator) singletonLocator.getService("scheduleMediator");
		bleBraceltSyncMediator = (BraceletSyncMediator) singletonLocator.getService("bleBraceletSyncMediator");
		initTopbar();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, not only in onCreate, so returning from an editing screen
		// shows the saved values. A null user leaves the views as they are.
		User user = userMediator.getUser();
		if (user != null) {
			nicknameView.setText(user.nickname);

			if(user.getPortrait() != null){
				//头像下载
				ImageTransferUtil.getInstance().executeDownImage(user.getPortrait(), avatarView, new Handler(){
					@SuppressWarnings("unused")
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
					}
				});
			}
		}
	}

	private void initTopbar() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.title_profile);
		ImageButton rightBtn = (ImageButton) findViewById(R.id.next);
		// INVISIBLE hides the button but keeps its layout space.
		rightBtn.setVisibility(View.INVISIBLE);
	}

	private void initView() {
		basicInfoContainer = (RelativeLayout) findViewById(R.id.settings_basic_info);
		basicInfoContainer.setOnClickListener(this);
		avatarView = (ImageView) findViewById(R.id.avatar);
		nicknameView = (TextView) findViewById(R.id.nickname);

		detailInfoContainer = (RelativeLayout) findViewById(R.id.settings_detail_info);
		detailInfoContainer.setOnClickListener(this);
		exitView = (Button) findViewById(R.id.exit);
		exitView.setOnClickListener(this);

		TextView emailText = (TextView) findViewById(R.id.email);
		RelativeLayout platformLayout = (RelativeLayout) findViewById(R.id.platformid_layout);

		// If the email is non-empty, it is shown and the platform row is hidden. Otherwise the
		// email is hidden, and the platform row is made visible only for a non-empty platform
		// type. For example, email "" with platform type "x" shows the platform row.
		User user = userMediator.getUser();
		String email = user.getEmail();
		if (email != null && !email.equals("")) {
			emailText.setText(email);
			platformLayout.setVisibility(View.GONE);
		} else
		{
			emailText.setVisibility(View.INVISIBLE);
			String platformType = user.getPlatformType();
			if (platformType != null && !platformType.equals("")) {
				platformLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			slideOutDown();
			break;
		case R.id.settings_basic_info:
			Intent intent = new Intent(context, SettingsAvatarActivity.class);
			startActivity(intent);
			break;
		case R.id.settings_detail_info:
			Intent intent2 = new Intent(context, SettingsUserInfoActivity.class);
			intent2.setFlags(2);
			startActivity(intent2);
			break;
		case R.id.exit:
			performExit();
			break;
		default:
			break;
		}
	}
	/**
	 * Shows the user's platform id in a dialog with copy and close buttons.
	 */
	public void onClickPlatformId(View view) {
		LayoutInflater inflater = context.getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.platform_id_layout, null);
		TextView platfromId = (TextView) layout.findViewById(R.id.platform_id);
		User user = userMediator.getUser();
		platfromId.setText(user.getPlatformId());
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.common_warm_tip);
		builder.setPositiveButton(R.string.profile_copy, new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(DialogInterface dialog, int which) {
				// android.content.ClipboardManager exists only from Honeycomb on, so on older
				// systems the copy button just closes the dialog. The id is re-read from the user
				// when the button is tapped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					String platformId = userMediator.getUser().getPlatformId();
					ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(platformId);
					ToastHelper.showToast(R.string.profile_copy_success, context);
				}
			}
		});
		builder.setNegativeButton(R.string.profile_close, null);
		builder.setCustomView(layout);
		builder.show();

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backButton.performClick();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	private void slideOutDown() {
		finish();
		// Set right after finish so this screen leaves with the slide-down animation and the
		// screen beneath gets no enter animation.
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}

	/**
	 * Recording with a non-zero seconds count selects the warning message. Both confirmations log
	 * out, stop the sport, clear the schedule, open WelcomeActivity and finish.
	 */
	private void performExit() {
		if (personalSportMediator.isRecording()
				&& personalSportMediator.getSeconds() != 0) {
			CustomDialog.Builder builder = new CustomDialog.Builder(context);
			builder.setTitle(R.string.common_warm_tip);
			builder.setMessage(R.string.profile_in_personal_sport_confirm_exit);
			builder.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					userMediator.logout2();
					personalSportMediator.stopSport(context);
					scheduleMediator.clearSchedule();
					Intent intent1 = new Intent(context, WelcomeActivity.class);
					startActivity(intent1);
					finish();
				}
			});
			builder.setNegativeButton(R.string.common_cancel, null);
			builder.show();
		} else {
			CustomDialog.Builder builder1 = new CustomDialog.Builder(context);
			builder1.setTitle(R.string.common_warm_tip);
			builder1.setMessage(R.string.profile_confirm_exit);
			builder1.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//退出时停止手环连接
					if(PreferenceHelper.getBoolean(MainApplication.getInstance().userId, "BLE_BRACELET_BINDED", false)){
						bleBraceltSyncMediator.stopSync();
					}
					userMediator.logout2();
					personalSportMediator.stopSport(context);
					scheduleMediator.clearSchedule();
					Intent intent1 = new Intent(context, WelcomeActivity.class);
					startActivity(intent1);
					finish();
				}
			});
			builder1.setNegativeButton(R.string.common_cancel, null);
			builder1.show();
		}
	}
}
