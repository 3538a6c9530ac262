/*
 * Second step of phone registration: shows the number passed in as the phoneNumber extra, counts
 * down the code's validity, and submits the number, password and code to the user mediator. A
 * Timer posts one message per second to countdownHandler, which lowers the static countdownSeconds
 * on the UI thread. When the count reaches zero, submission is blocked and the resend button
 * appears. Resending asks the server for a new code and restarts this same activity with the
 * number, while a successful registration moves on to RegisterAvatarActivity. Because the count is
 * static, onDestroy and the back dialog reset it to 120.
 */
package com.belrevex.magic.view.register;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.Logger;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.UserMediator;

import java.util.Timer;
import java.util.TimerTask;

public class ValidPhoneNumberActivity extends BaseActivity {

	private TextView titleView;

	private EditText captchaEdit;
	private EditText passwordEdit;
	private Button submitButton;
	private Button sendCodeButton;
	private TextView phoneNumberView;
	private ImageButton backButton;
	private RelativeLayout topBar = null;
	private Context context;
	/**
	 * Set only by countdownHandler when the count runs out and never cleared in this instance, so
	 * registration stays blocked until a resend restarts the screen.
	 */
	private boolean countdownFinished;
	private String captcha = "";
	private String phoneNumber = "";
	private String password = "";
	/**
	 * Both formats pass through Html.fromHtml, so the %s value is shown in bold, colored text.
	 */
	static String tipFormat = "您的手机号： <font color='#1479ad'><b>%s</b></font> ";
	static String countdownTipFormat = "<font color='#1479ad'><b>%s</b></font>秒后重新发送……";
	private TextView countdownView;
	private TextView captchaTipsView;
	/**
	 * Static, so the value is shared by every instance of this activity; it must be reset to 120
	 * whenever a countdown is abandoned.
	 */
	static int countdownSeconds = 120;
	protected UserMediator userMediator;
	private Timer countdownTimer;
	private TimerTask countdownTask;

	public void initViews() {
		topBar = (RelativeLayout) findViewById(R.id.register_topbar);
		backButton = (ImageButton) topBar.findViewById(R.id.back);
		context = this;
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				new CustomDialog.Builder(context)
						.setTitle("帐号注册")
						.setMessage("亲！确定返回？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Stopping the timer before finishing keeps later ticks
										// from reaching the handler, and the shared count is reset
										// for the next screen.
										if (countdownTimer != null) {
											countdownTimer.cancel();
										}
										if (countdownTask != null) {
											countdownTask.cancel();
										}
										countdownSeconds=120;
										finish();
									}
								})
						.setNegativeButton(R.string.common_cancel, null)
						.show();
			}
		});
		// The resend button is looked up in the whole layout, while submitButton below is looked
		// up inside topBar with the same id.
		sendCodeButton = (Button) findViewById(R.id.next);
		sendCodeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendCaptcha();
			}
		});
		captchaTipsView = (TextView) findViewById(R.id.captcha_tips);
		countdownView = (TextView) findViewById(R.id.captcha_tv);
		// Shows the starting value before the first tick; the timer's first run at delay 0 lowers
		// it at once, for example from 120 to 119.
		countdownView.setText(Html.fromHtml(String.format(countdownTipFormat,
				countdownSeconds)));
		startCountdown();

		submitButton = (Button) topBar.findViewById(R.id.next);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitRegistration();
			}
		});

		titleView = (TextView) topBar.findViewById(R.id.title);
		titleView.setText("填写验证码");

		phoneNumberView = (TextView) findViewById(R.id.ur_phone_number);
		// Get phone number
		try {
			// A missing extras bundle throws here and is only logged, which leaves phoneNumber
			// empty.
			phoneNumber = getIntent().getExtras().getString("phoneNumber");
		} catch (Exception ex) {
			Logger.error("ValidPhoneNumberActivity",
					"Get Phone Number Exception:" + ex.toString());
		}
		phoneNumberView.setText(Html.fromHtml(String
				.format(tipFormat, phoneNumber)));

		captchaEdit = (EditText) findViewById(R.id.captch);
		passwordEdit = (EditText) findViewById(R.id.pwd);
		passwordEdit.setHint("请输入8位以上密码");

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.valid_phone_number);
		userMediator = (UserMediator) singletonLocator
				.getService("userMediator");
		initViews();
	}

	/**
	 * 提交注册（审核验证码）
	 */
	private void submitRegistration() {
		captcha = captchaEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		// Checks run in order: empty fields, then a trimmed password length of 8 to 12 characters,
		// then an expired countdown; the request is sent only when all three pass.
		if (password.equals("") || captcha.equals("")) {
			ToastHelper.showToast(
					getString(R.string.register_check_null_tip), context);
		} else if (password.length() < 8 || password.length() > 12) {
			ToastHelper.showToast(
					getString(R.string.register_check_password_tip), context);
		} else if (countdownFinished) {
			ToastHelper.showToast(
					"短信验证码超时，重新发送一下！", context);
		} else {
			new AsyncTask<Object, String, Boolean>() {
				@Override
				protected void onPreExecute() {
					ProgressHelper.show(context, null,
							getString(R.string.register_wait), true, false);
				}

				@Override
				protected Boolean doInBackground(Object... params) {
					try {
						return userMediator.registerByTelephone(phoneNumber, password, captcha, ValidPhoneNumberActivity.this);
					} catch (MCException e) {
						e.printStackTrace();
						this.publishProgress(e.getMessage());
						return false;
					}
				}

				// Records that a failure message was already shown, so onPostExecute does not add
				// the generic failure toast on top of it.
				private boolean reported = false;

				@Override
				protected void onProgressUpdate(String... values) {
					// The progress dialog is closed here on failure, because onPostExecute
					// dismisses it only on success or on a failure without a message.
					reported = true;
					ProgressHelper.dismiss();
					ToastHelper.showToast(values[0], context);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						ProgressHelper.dismiss();
						ToastHelper.showToast(
								getString(R.string.register_success), context);
						Intent intent = new Intent(context,
								RegisterAvatarActivity.class);
						startActivity(intent);
						finish();
					} else if (!reported) {
						ProgressHelper.dismiss();
						ToastHelper.showToast("注册失败，请重试", context);
					}
				}
			}.execute();
		}
	}

	/**
	 * 发送密码验证码
	 */
	public void sendCaptcha() {
		new AsyncTask<Object, String, Boolean>() {
			@Override
			protected void onPreExecute() {
				ProgressHelper.show("正在发送请求 ...", context);
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					// sendTelCode signals failure by throwing; the message goes to
					// onProgressUpdate, which closes the progress dialog and shows it.
					userMediator.sendTelCode(phoneNumber);
					return true;
				} catch (MCException e) {
					e.printStackTrace();
					this.publishProgress(e.getMessage());
					return false;
				}

			}

			@Override
			protected void onProgressUpdate(String... values) {
				ProgressHelper.dismiss();
				ToastHelper.showToast(values[0], context);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					ProgressHelper.dismiss();
					ToastHelper.showToast("请查收短信", context);
					// On success the screen restarts itself with the same number, so the new
					// instance runs initViews again and starts its own countdown.
					Intent intent = new Intent(context,
							ValidPhoneNumberActivity.class);
					intent.putExtra("phoneNumber", phoneNumber);
					startActivity(intent);
					finish();
				}
			}
		}.execute();
	}

	private void startCountdown() {
		// Any earlier timer is cancelled first so only one timer ticks per screen; the TimerTask
		// runs on the timer thread, so it only posts a message and does not touch views.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		if (countdownTask != null) {
			countdownTask = null;
		}
		countdownTask = new TimerTask() {
			@Override
			public void run() {
				countdownHandler.sendMessage(new Message());
			}
		};
		countdownTimer = new Timer();
		// Delay 0 and period 1000 ms give one tick at once and one per second after that, so the
		// count goes from 120 to 0 in about two minutes.
		countdownTimer.schedule(countdownTask, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		// Submit and resend leave the screen too: the timer stops and the shared count starts over.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownSeconds = 120;
		super.onDestroy();
	}

	Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Runs on the main thread, which is why the view updates here are allowed.
			countdownSeconds--;
			countdownView.setText(Html.fromHtml(String.format(countdownTipFormat,
					countdownSeconds)));
			// At zero the timer is stopped, the count is reset for a later screen, submission is
			// blocked through countdownFinished, and the countdown text is replaced by the resend
			// button.
			if (countdownSeconds <= 0) {
				if (countdownTimer != null) {
					countdownTimer.cancel();
					countdownTimer = null;
				}
				if (countdownTask != null) {
					countdownTask = null;
				}
				countdownSeconds=120;
				countdownFinished = true;
				countdownView.setVisibility(View.GONE);
				sendCodeButton.setVisibility(View.VISIBLE);
			}
		}
	};

}
