/*
 * Sends user-written feedback text to the server through DeviceSettingMediator. The header next
 * button and the submit button both run the same action. Empty or whitespace-only text is rejected
 * with a toast. Otherwise a background task sends the feedback. Success shows a thank-you dialog
 * whose button closes the screen. Failure toasts the error and keeps the text.
 */
package com.belrevex.magic.view.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.core.ToastHelper;
import com.belrevex.magic.mediator.DeviceSettingMediator;

public class SettingsFeedbackActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Alias for this, used inside the anonymous task and dialog classes.
	 */
	private Activity context = this;
	private DeviceSettingMediator settingMediator;

	private Button confirmView;
	private TextView titleView;
	private EditText contentText;
	private ImageButton backButton;
	private ImageButton nextButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_feedback);
		// Looked up by the key "settingMediator" and must be set before any click can send
		// feedback.
		settingMediator = (DeviceSettingMediator) singletonLocator.getService("settingMediator");
		initView();
	}

	private void initView() {
		confirmView = (Button) findViewById(R.id.submit);
		confirmView.setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.title_feedback);
		contentText = (EditText) findViewById(R.id.content);
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.next:
		case R.id.submit:
			performFeedback();
			break;
		default:
			break;
		}
	}

	private void performFeedback() {
		// Trimming makes whitespace-only input count as empty, so no request is made for it.
		final String content = contentText.getText().toString().trim();
		if (content.equals("")) {
			String content_is_empty = getResources().getString(R.string.feedback_content_is_empty);
			ToastHelper.showToast(content_is_empty, context);
		} else {
			new AsyncTask<Object, String, Boolean>() {
				protected void onPreExecute() {
					String submit_tip = getResources().getString(R.string.common_submitting);
					ProgressHelper.show(submit_tip, context);
				}

				protected Boolean doInBackground(Object... params) {
					boolean result = false;
					try {
						// The second argument is always the string "1". Failure arrives as an
						// MCException whose message is toasted through publishProgress.
						settingMediator.sendFeedback(content, String.valueOf(1));
						result = true;
					} catch (MCException e) {
						e.printStackTrace();
						this.publishProgress(e.getMessage());
					}
					return result;
				}

				protected void onProgressUpdate(String... values) {
					ToastHelper.showToast(values[0], context);
				}

				protected void onPostExecute(Boolean b) {
					// Dismissed on both outcomes. On failure nothing else happens, so the text
					// remains for another try.
					ProgressHelper.dismiss();
					if (b) {
						CustomDialog.Builder builder = new CustomDialog.Builder(context);
						builder.setTitle(R.string.common_warm_tip);
						builder.setMessage(R.string.feedback_thanks_for_feedback);
						// The screen closes only when the user taps this button, not when the
						// request succeeds.
						builder.setPositiveButton(R.string.feedback_back_to_previous, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						builder.show();
					}
				}
			}.execute();
		}
	}
}
