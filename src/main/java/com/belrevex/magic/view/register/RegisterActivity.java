/*
 * Email registration screen that checks the terms box and the input, then registers through
 * UserMediator on a background AsyncTask. On success it moves to RegisterAvatarActivity. Back,
 * from either the button or the system key, asks for confirmation in a dialog before finishing.
 * The clause and privacy links both open WebviewActivity and differ only in the flags value set on
 * the intent.
 */
package com.belrevex.magic.view.register;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.util.VerifyUtil;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton backButton;
	private Button registerButton;
	private EditText accountEdit, passwordEdit;
	private CheckBox agreeCheckBox; // 同意checkbox
	private Context context = this;
	private TextView clauseText, privacyText;

	/**
	 * Fetched from singletonLocator in onCreate, before any click can reach register.
	 */
	protected UserMediator userMediator;// 用户中介者

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userMediator = (UserMediator) singletonLocator.getService("userMediator");
		setContentView(R.layout.register_v2);
		initViews();
	}

	/** 初始化页面 */
	public void initViews() {

		TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(R.string.account_register_email);

		backButton = (ImageButton) findViewById(R.id.back);
		registerButton = (Button) findViewById(R.id.register);
		agreeCheckBox = (CheckBox) findViewById(R.id.checkbox);

		backButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		accountEdit = (EditText) findViewById(R.id.account);
		passwordEdit = (EditText) findViewById(R.id.password);

		clauseText = (TextView) findViewById(R.id.clause);
		privacyText = (TextView) findViewById(R.id.privacy);

		// setFlags replaces the paint's flags with the underline flag alone.
		clauseText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		clauseText.setOnClickListener(this);
		privacyText.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		// Routes the system back key through the back button's handler, so both show the exit
		// dialog.
		backButton.performClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			showExitDialog(this);
			break;

		case R.id.register:
			// Registration proceeds only with the agreement box ticked; otherwise a tip toast
			// appears and nothing is sent.
			if (agreeCheckBox.isChecked()) {
				register();
			} else {
				ToastHelper.showToast(
						getString(R.string.register_dontagree_tip),
						context);
			}
			break;

		case R.id.clause:
			Intent clauseIntent = new Intent(context,
					WebviewActivity.class);
			// Flags 0 and 1 are the only difference between the clause launch and the privacy
			// launch.
			clauseIntent.setFlags(0);
			startActivity(clauseIntent);
			break;
		case R.id.privacy:
			Intent privacyIntent = new Intent(context,
					WebviewActivity.class);
			privacyIntent.setFlags(1);
			startActivity(privacyIntent);
			break;

		default:
			break;
		}

	}

	/** 显示退出提示框 */
	private void showExitDialog(Context context) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(R.string.common_warm_tip);
		builder.setMessage(R.string.register_exit_tip);
		builder.setPositiveButton(R.string.common_confirm,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						finish();
					}
				});
		// A null listener means cancel just closes the dialog and the screen stays.
		builder.setNegativeButton(R.string.common_cancel, null);
		builder.show();
	}

	/** 注册 */
	private void register() {
		// Declared final so the anonymous AsyncTask can capture them.
		final String account = accountEdit.getText().toString();
		final String password = passwordEdit.getText().toString();

		// The checks run in order and stop at the first failure: empty fields, then email format,
		// then length. A 7-character password is rejected only once both fields are filled and the
		// account passes checkEmail.
		if (VerifyUtil.isEmptyStr(account)
				|| VerifyUtil.isEmptyStr(password)) {
			ToastHelper.showToast(
					getString(R.string.register_check_null_tip),
					context);
			return;
		}
		if (!VerifyUtil.checkEmail(account)) {
			ToastHelper.showToast(
					getString(R.string.register_check_email_tip), this);
			return;
		}
		if (password.length() < 8) {
			ToastHelper.showToast(
					getString(R.string.register_check_password_tip),
					context);
			return;
		}
		new AsyncTask<Object, String, Boolean>() {

			@Override
			protected void onPreExecute() {
				ProgressHelper.show(context, null,
						getString(R.string.register_wait), true,
						false);
			}

			@Override
			protected Boolean doInBackground(Object... params) {
				// An MCException becomes a progress update carrying its message, so the toast
				// shows on the UI thread; the task then returns false.
				try {
					return userMediator.register(account, password,
							RegisterActivity.this);
				} catch (MCException e) {
					e.printStackTrace();
					publishProgress(e.getMessage());
				}
				return false;
			}

			protected void showError(String[] values) {
				ToastHelper.showToast(values[0], context);
			}

			protected void onRegisterResult(Boolean result) {
				// Dismisses the dialog from onPreExecute for both outcomes; on false the form
				// stays open for another try.
				ProgressHelper.dismiss();
				if (result) {
					ToastHelper.showToast(
							getString(R.string.register_success),
							context);
					// Success replaces this screen with RegisterAvatarActivity, and finish keeps
					// it off the back stack.
					Intent intent = new Intent(context,
							RegisterAvatarActivity.class);
					startActivity(intent);
					finish();
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				showError(values);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				onRegisterResult(result);
			}
		}.execute();
	}

}
