/*
 * Confirmation dialog opened by BraceletRemindActivity when the user leaves with an unsynced
 * reminder. The caller reads the result code: the left button returns 25, which makes the caller
 * sync, and the right "exit" button returns 23, which makes it close. Dismissing the dialog any
 * other way sets no result, so Android returns RESULT_CANCELED, which the caller ignores.
 */
package com.belrevex.magic.view.braceletRemind;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;

public class BraceletRemindExitDialogActivity extends Activity implements View.OnClickListener {
	
	private Button leftButton;
	private Button rightButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog_horizontal);
		initViews();
		bindListeners();
	}

	private void initViews() {
		((TextView) this.findViewById(R.id.dialog_title)).setText(R.string.common_warm_tip);
		((TextView) this.findViewById(R.id.dialog_content)).setText(R.string.remind_not_synced_confirm_exit);
		leftButton = (Button) findViewById(R.id.left_btn);
		rightButton = (Button) findViewById(R.id.right_btn);
		// Only the right button's label is set here; the left button keeps the label from the
		// shared dialog layout.
		rightButton.setText(R.string.common_exit);
	}
	
	private void bindListeners() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_btn:
			setResult(25);
			finish();

			break;

		case R.id.right_btn:
			setResult(23);
			finish();

			break;

		default:
			break;
		}
	}
}
