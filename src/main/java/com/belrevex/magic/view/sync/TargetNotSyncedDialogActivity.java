/*
 * Shows a two-button confirm dialog about unsynced target settings, using the same horizontal
 * message layout as the sensitivity dialog. Each button sets a distinct result code from
 * SettingsUserInfoActivity before finishing, so a caller that started this for a result can tell a
 * sync choice from an exit choice.
 */
package com.belrevex.magic.view.sync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;

public class TargetNotSyncedDialogActivity extends Activity implements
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
		content.setText(R.string.target_not_synced_confirm_exit);

		leftButton = (Button) findViewById(R.id.left_btn);
		rightButton = (Button) findViewById(R.id.right_btn);

		// Only the right button's label is replaced; the left button keeps the text defined in the
		// layout.
		rightButton.setText(R.string.common_exit);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.left_btn:
			// RESULT_CODE_SYNC tells the caller the user chose the left action rather than
			// cancelling; a Back press returns neither code.
			setResult(SettingsUserInfoActivity.RESULT_CODE_SYNC);
			finish();
			break;
		case R.id.right_btn:
			setResult(SettingsUserInfoActivity.RESULT_CODE_EXIT);
			finish();
			break;
		default:
			break;
		}
	}

}
