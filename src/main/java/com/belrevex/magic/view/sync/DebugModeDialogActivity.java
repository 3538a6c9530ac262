/*
 * Shows a fixed message dialog about debug mode with a single confirm button that closes it.
 */
package com.belrevex.magic.view.sync;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;

public class DebugModeDialogActivity extends Activity {
	private Activity activity = this;
	private Button confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog_vertical);
		bindViews();
	}

	private void bindViews() {
		TextView title = (TextView) findViewById(R.id.dialog_title);
		title.setText(R.string.sync_debug_mode_title);

		TextView content = (TextView) findViewById(R.id.dialog_content);
		content.setText(R.string.sync_debug_mode_content);

		confirmButton = (Button) findViewById(R.id.positive_btn);
		confirmButton.setText(R.string.common_confirm);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The shared layout has two buttons; hiding the negative one leaves confirm as the only
		// action.
		Button completeButton = (Button) findViewById(R.id.negative_btn);
		completeButton.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
