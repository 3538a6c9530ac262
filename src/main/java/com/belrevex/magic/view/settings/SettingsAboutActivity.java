/*
 * Builds the About screen: version text, buttons for the buying guide, feedback and a service
 * phone call, plus underlined terms and privacy links. Those links open WebviewActivity with
 * intent flags 0 or 1 and no extras, which that activity reads as a page type.
 */
package com.belrevex.magic.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.util.Version;
import com.belrevex.magic.view.guide.BuyingGuideActivity;
import com.belrevex.magic.view.register.WebviewActivity;

public class SettingsAboutActivity extends BaseActivity implements OnClickListener {
	private Activity context = this;
	private ImageButton nextButton, backButton;
	private TextView titleView;
	private TextView clauseView, privacyView, versionView;
	private Button learnBraceletButton, feedbackButton, servicePhoneButton;
	/**
	 * These values go in through Intent.setFlags, replacing all intent flags, and WebviewActivity
	 * reads them back with getFlags.
	 */
	public static final int FLAG_CLAUSE = 0;
	public static final int FLAG_PRIVACY = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.settings_about);
		this.initTopbar();
		this.initView();
	}

	private void initTopbar() {
		backButton = (ImageButton) this.findViewById(R.id.back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.setting_about);

		nextButton = (ImageButton) findViewById(R.id.next);
		// INVISIBLE keeps the button's space in the top bar, unlike GONE.
		nextButton.setVisibility(View.INVISIBLE);
	}

	private void initView() {
		versionView = (TextView) findViewById(R.id.version_tv);
		// Version text is the resource prefix followed by the name from Version.getVerName.
		versionView.setText(getResources().getString(R.string.setting_version_text) + Version.getVerName(context));
		learnBraceletButton = (Button) findViewById(R.id.btn_about);
		learnBraceletButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 了解手环界面
				startActivity(new Intent(context, BuyingGuideActivity.class));
			}
		});

		feedbackButton = (Button) findViewById(R.id.btn_feedback);
		feedbackButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 反馈界面
				startActivity(new Intent(context, SettingsFeedbackActivity.class));
			}
		});

		servicePhoneButton = (Button) findViewById(R.id.btn_service);
		servicePhoneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = getResources().getString(R.string.setting_service_telephone);
				// ACTION_CALL dials immediately. If starting it throws, such as a
				// SecurityException without call permission or no handler, a MessageDialogActivity
				// shows the number to dial manually.
				try {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					startActivity(intent);
				} catch (Exception e) {
					Intent intent = new Intent();
					intent.putExtra("title", getResources().getString(R.string.common_warm_tip));
					intent.putExtra("content", getResources().getString(R.string.setting_please_call_service_manually)
							+ phone + "!");
					intent.setClass(context, MessageDialogActivity.class);
					startActivity(intent);
				}
			}
		});

		clauseView = (TextView) findViewById(R.id.clause);
		privacyView = (TextView) findViewById(R.id.privacy);
		// Paint.setFlags replaces the whole flag set, so underline becomes the only paint flag.
		clauseView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		privacyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// These two links use the activity's own onClick; the other buttons have their own
		// listeners.
		clauseView.setOnClickListener(this);
		privacyView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the clause and privacy ids are handled; other views do nothing.
		switch (v.getId()) {
		case R.id.clause:
			Intent intent = new Intent(context, WebviewActivity.class);
			intent.setFlags(FLAG_CLAUSE);
			startActivity(intent);
			break;

		case R.id.privacy:
			Intent privacyIntent = new Intent(context, WebviewActivity.class);
			privacyIntent.setFlags(FLAG_PRIVACY);
			startActivity(privacyIntent);
			break;
		}
	}
}
