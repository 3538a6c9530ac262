/*
 * Shows a tip about switching modes, with its string resource rendered as HTML. The confirm button
 * and the back key both close the screen.
 */
package com.belrevex.magic.view.settings;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;

public class SwitchModeTipDialogActivity extends BaseActivity implements View.OnClickListener {

	private Button btnConfirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.switch_mode_tip);
		initView();
	}

	private void initView() {
		btnConfirm = (Button) findViewById(R.id.confirm);
		btnConfirm.setOnClickListener(this);
		TextView text = (TextView) findViewById(R.id.switch_mode_tip_text);
		text.setText(Html.fromHtml(getString(R.string.guide_switch_mode_msg)));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			btnConfirm.performClick();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
