/*
 * Runs the login screen with three entry paths: account and password, QQ, and visitor mode.
 * Password login and QQ token login each call the user mediator on an AsyncTask. They then route
 * by profile state, either to a profile or avatar screen or through enterHomepage, which opens
 * HomepageActivity and finishes every activity registered with MainApplication. QQ login uses the
 * Tencent SDK when the QQ app is installed and QQLoginAuthActivity otherwise. Both paths store the
 * token and openid on the shared tencent field and end in loginWithQQToken.
 */
package com.belrevex.magic.view.welcome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.User;
import com.belrevex.magic.util.ShareUtil;
import com.belrevex.magic.view.home.HomepageActivity;
import com.belrevex.magic.view.register.RegisterActivity;
import com.belrevex.magic.view.register.RegisterAvatarActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

	private ImageView logoImage;
	private TextView registerText;
	private EditText accountEdit;
	private EditText passwordEdit;
	private Button loginButton;
	private RelativeLayout qqLoginWrap;
	private TextView visitorLoginText;

	private Tencent tencent;
	
	private UserMediator userMediator;
	
	private Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page_v2);

		userMediator = (UserMediator) singletonLocator.getService("userMediator");

		initViews();
		// Registering here lets finishAllActivities in enterHomepage close this screen together
		// with any other registered activities.
		MainApplication.getInstance().addActivity(activity);
	}

	public void initViews() {
		logoImage = (ImageView) findViewById(R.id.lepao_logo);
		logoImage.setOnClickListener(this);
		registerText = (TextView) findViewById(R.id.register_now);
		registerText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		registerText.setOnClickListener(this);
		accountEdit = (EditText) findViewById(R.id.login_account);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(this);
		qqLoginWrap = (RelativeLayout) findViewById(R.id.qq_login_wrap);
		qqLoginWrap.setOnClickListener(this);
		visitorLoginText = (TextView) findViewById(R.id.visitor_login);
		visitorLoginText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		visitorLoginText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.login:
			doLogin();
			break;
		case R.id.register_now:
			intent = new Intent(activity, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.qq_login_wrap:
			loginWithQQ();
			break;
		case R.id.visitor_login:
			userMediator.resetToVisitor();
			intent = new Intent(this, SettingsUserInfoActivity.class);
			intent.setFlags(3);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	private void doLogin() {
		// Both fields are trimmed, so input of only spaces counts as empty and stops at the toast
		// without starting a request.
		final String account = accountEdit.getText().toString().trim();
		final String password = passwordEdit.getText().toString().trim();
		if ((0 == account.length()) || (0 == password.length())) {
			ToastHelper.showToast(getString(R.string.account_login_null_tip), activity);
			return;
		}
		new AsyncTask<Object, String, Boolean>() {

			@Override
			protected void onPreExecute() {
				ProgressHelper.show(activity, null, getString(R.string.account_login_wait), true, false);
			}

			@Override
			protected Boolean doInBackground(Object... arg0) {
				try {
					// A false return from the mediator and an MCException both end with success
					// false; only the exception path shows a message.
					return userMediator.login(account, password, activity);
				} catch (MCException e) {
					e.printStackTrace();
					// publishProgress passes the error text to the UI thread, where
					// onProgressUpdate can show the toast.
					publishProgress(e.getMessage());
					return false;
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				ToastHelper.showToast(values[0], activity);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				ProgressHelper.dismiss();
				// A null or empty nickname goes to avatar registration first. Otherwise, weight
				// and height both 0 go to profile settings. For example, weight 0 with height 170
				// counts as complete and goes on to the homepage.
				if (success) {
					User user = userMediator.getUser();
					if(null == user.getNickname() || "".equals(user.getNickname())){
						Intent intent = new Intent(activity, RegisterAvatarActivity.class);
						startActivity(intent);
						finish();
					} else if ((user.getWeight() == 0) && (user.getHeight() == 0)) {
						Intent intent = new Intent(activity, SettingsUserInfoActivity.class);
						intent.setFlags(5);
						startActivity(intent);
						finish();
					} else {
						enterHomepage();
					}
				}
			}
		}.execute();
	}

	private void loginWithQQ() {
		// A new SDK instance replaces the field on each tap, and later callbacks and
		// onActivityResult use the newest one.
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		boolean isQQInstalled = ShareUtil.isQQInstalled(activity);
		if (isQQInstalled) {
			// If a session is still valid, no login is started and the tap does nothing more.
			if (!tencent.isSessionValid()) {
				tencent.login(this, "all", new TencentAuthListener());
			}
		} else {
			Intent intent = new Intent(activity, QQLoginAuthActivity.class);
			// Request code 0 is the value onActivityResult matches for the web flow's result.
			startActivityForResult(intent, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is passed on to the SDK before the web-flow result is handled. tencent is set
		// in loginWithQQ, or created here if this activity was recreated since the request.
		if (tencent == null) {
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		}
		tencent.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: // QQ Web登录成功
			switch (resultCode) {
			case 10:
				// data carries these extras because QQLoginAuthActivity sets result 10 only with
				// an Intent holding all three.
				String access_token = data.getStringExtra("access_token");
				String expires_in = data.getStringExtra("expires_in");
				String openid = data.getStringExtra("openid");
				// Setting the token and openid on the SDK leaves it in the same state as the
				// native-app path in TencentAuthListener.
				tencent.setAccessToken(access_token, expires_in);
				tencent.setOpenId(openid);
				try {
					loginWithQQToken(access_token);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
	}
	
	private void loginWithQQToken(final String access_token) {
		new AsyncTask<Object, String, Boolean>() {
			
			boolean loggedIn;
			
			@Override
			protected void onPreExecute() {
				ProgressHelper.show(getString(R.string.account_login_wait), activity);
			}
			
			@Override
			protected Boolean doInBackground(Object... arg0) {
				try {
					loggedIn = userMediator.thirdLogin(access_token, WelcomeActivity.this);
					// true is returned whenever thirdLogin finishes without an MCException,
					// whatever value it returned.
					return true;
				} catch (MCException e) {
					e.printStackTrace();
					publishProgress(e.getMessage());
				}
				return false;
			}

			@Override
			protected void onProgressUpdate(String[] params) {
				String errorMessage = params[0];
				ToastHelper.showToast(errorMessage, activity);
				// A failed server login also logs the SDK out, so the next QQ tap starts a fresh
				// login instead of stopping at the still-valid-session check.
				tencent.logout(activity);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				ProgressHelper.dismiss();
				if (result) {
					// Token login routes on isProfileIncomplete alone, not on the nickname and
					// weight-height checks that password login uses.
					if (userMediator.isProfileIncomplete()) {
						Intent intent = new Intent(activity, SettingsUserInfoActivity.class);
						intent.setFlags(6);
						startActivity(intent);
						finish();
					} else {
						enterHomepage();
					}
				}
			}
		}.execute();
	}
	
	private void enterHomepage() {
		new AsyncTask<Object, String, Boolean>() {

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					return userMediator.hasActiveBracelet();
				} catch (MCException e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				Intent intent = new Intent(activity, HomepageActivity.class);
				startActivity(intent);
				// finishAllActivities runs after startActivity, so the homepage has already been
				// launched when the registered activities close.
				MainApplication.getInstance().finishAllActivities();
			}

		}.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(activity);
	}

	/**
	 * Receives the result of the native QQ login started in loginWithQQ; errors and cancels are
	 * only logged, leaving the user on this screen.
	 */
	private class TencentAuthListener implements IUiListener {

		@Override
		public void onError(UiError error) {
			Logger.info("WelcomeActivity", "onError:code:" + error.errorCode + "+msg:" + error.errorMessage + "+ detail:" + error.errorDetail);
		}

		@Override
		public void onCancel() {
			Logger.info("WelcomeActivity", "onCancel");
		}

		@Override
		public void onComplete(Object response) {
			Logger.info("WelcomeActivity", "onComplete");
			// Only a JSONObject response is used; a response of any other type ends the attempt
			// without a message.
			if (response instanceof JSONObject) {
				JSONObject json = (JSONObject) response;
				Logger.info("WelcomeActivity", "response = " + json.toString());
				try {
					String access_token = json.getString("access_token");
					String expires_in = json.getString("expires_in");
					String openid = json.getString("openid");
					Logger.info("WelcomeActivity", "access_token received");
					Logger.info("WelcomeActivity", "expires_in = " + expires_in);
					Logger.info("WelcomeActivity", "openid = " + openid);
					tencent.setAccessToken(access_token, expires_in);
					tencent.setOpenId(openid);
					// The native and web paths meet here, so server login and routing are the same
					// whichever way the token arrived.
					loginWithQQToken(access_token);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
