/*
 * Shows a two-button confirm dialog about unsynced sensitivity settings. The left button just
 * closes it without setting a result, while the right button, relabelled as exit, returns result
 * code 21 before closing.
 */
package com.belrevex.magic.view.sync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;

public class SensitivityNotSyncedDialogActivity extends Activity implements
		View.OnClickListener {

	private Button leftButton;
	private Button rightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_dialog_horizontal);

		initViews();
	}

	private void initViews() {
		TextView content = (TextView) findViewById(R.id.dialog_content);
		content.setText(R.string.sensitivity_not_synced_confirm_exit);

		leftButton = (Button) findViewById(R.id.left_btn);
		rightButton = (Button) findViewById(R.id.right_btn);

		rightButton.setText(R.string.common_exit);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_btn:
			finish();
			break;
		case R.id.right_btn:
			// Code 21 is how the caller recognises an exit choice; Back and the left button finish
			// without setting one.
			setResult(21);
			finish();
			break;
		default:
			break;
		}
	}
}
