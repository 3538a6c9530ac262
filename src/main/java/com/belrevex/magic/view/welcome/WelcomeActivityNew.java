/*
 * Shows the first welcome screen, with the app version and three buttons that each start a
 * separate screen: registration, the buying guide, or the account login in WelcomeActivity. It
 * never finishes itself on a tap, so Back returns here. It registers with MainApplication so that
 * finishAllActivities can close it once login reaches the homepage.
 */
package com.belrevex.magic.view.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.util.Version;
import com.belrevex.magic.view.guide.BuyingGuideActivity;
import com.belrevex.magic.view.register.RegisterActivity;

public class WelcomeActivityNew extends BaseActivity implements View.OnClickListener {

    private Button registerButton;
	private Button learnButton;
    private Button loginButton;
    
    private TextView versionText;
	
	private Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page_new);

		initViews();
		MainApplication.getInstance().addActivity(activity);
	}

	public void initViews() {
	    registerButton = (Button) findViewById(R.id.register);
		learnButton = (Button) findViewById(R.id.learn);
		loginButton = (Button) findViewById(R.id.login);

		versionText = (TextView) findViewById(R.id.welcome_version);
		// The version name is shown with a "v" prefix, so "1.2" is displayed as "v1.2".
		versionText.setText("v" + Version.getVerName(activity));

		registerButton.setOnClickListener(this);
		learnButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.register:
				startActivity(new Intent(activity, RegisterActivity.class));
			
				break;
			case R.id.learn:
				startActivity(new Intent(activity, BuyingGuideActivity.class));
				break;
			case R.id.login:
				startActivity(new Intent(activity, WelcomeActivity.class));
			
				break;
			default:
				break;
		}
	}
}
