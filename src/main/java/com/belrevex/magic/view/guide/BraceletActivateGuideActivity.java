/*
 * Entry screen of the bracelet activation guide, which first records in per-user preferences that
 * it has been shown and then routes by button. Owners go to BraceletChooseActivity, and users
 * without a bracelet go to BuyingGuideActivity with intent flags set to 1. Switching account asks
 * for confirmation, then logs out through the UserMediator and returns to WelcomeActivityNew. init
 * runs after setContentView because it looks up the buttons in that layout.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.view.welcome.WelcomeActivityNew;

public class BraceletActivateGuideActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Kept as a field so the anonymous dialog listener can build intents with the activity as
	 * Context, where this would refer to the listener.
	 */
	private Activity activity = this;
	private UserMediator userMediator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bracelet_activate_guide);
		init();
	}

	private void init() {
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		bindButtons();
		// The flag is written as soon as the screen is created, keyed by the current userId, so
		// the guide counts as shown even if the user leaves without choosing anything.
		PreferenceHelper.saveBoolean(MainApplication.getInstance().userId,
				"allready_show_active_guide", true);
	}

	private void bindButtons() {
        Button haveBracelet = (Button) findViewById(R.id.i_have_a_bracelet);
        Button noBracelet = (Button) findViewById(R.id.i_dont_have_the_bracelet);
        Button changeAccount = (Button) findViewById(R.id.change_the_account);

        haveBracelet.setOnClickListener(this);
        noBracelet.setOnClickListener(this);
        changeAccount.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.i_have_a_bracelet:
			startActivity(new Intent(activity, BraceletChooseActivity.class));
			break;

		case R.id.i_dont_have_the_bracelet:
			Intent intent = new Intent(activity, BuyingGuideActivity.class);
			// BuyingGuideActivity compares getFlags() with 1 to show its enter button and to
			// finish without the slide-out animation on back.
			intent.addFlags(1);
			startActivity(intent);
			break;

		case R.id.change_the_account:
			CustomDialog.Builder builder = new CustomDialog.Builder(activity);
			builder.setTitle(R.string.common_warm_tip);
			builder.setMessage(R.string.common_confirm_logout);
			builder.setPositiveButton(R.string.common_button_logout,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout happens before the welcome screen starts, and finish removes
							// this guide so back cannot return to it.
							userMediator.logout2();
							startActivity(new Intent(activity, WelcomeActivityNew.class));
							finish();
						}
					});
			builder.setNegativeButton(R.string.common_cancel, null);
			builder.show();
			break;

		default:
			break;
		}
	}
}
