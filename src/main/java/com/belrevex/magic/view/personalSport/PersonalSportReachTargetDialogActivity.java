/*
 * Shows a one-button notice that the sport target has been reached, reusing a two-button dialog
 * layout, and closes itself on confirm.
 */
package com.belrevex.magic.view.personalSport;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;

/**
 * Description: 达到运动目标的提示窗口
 */
public class PersonalSportReachTargetDialogActivity extends Activity {

	private Button positiveButton;
	private Button negativeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_dialog_vertical);
		initViews();
	}
	
	private void initViews() {
		// 对话框标题
		((TextView) findViewById(R.id.dialog_title)).setText(R.string.common_warm_tip);
		// 对话框内容
		TextView dialog_content = (TextView) findViewById(R.id.dialog_content);
		dialog_content.setGravity(Gravity.CENTER);
		dialog_content.setText(R.string.ps_sport_target_completed);
		// 两个按钮的设置，此对话框只显示一个按钮
		positiveButton = (Button) findViewById(R.id.positive_btn);
		// GONE removes the positive button from the layout. The negative button is relabelled as
		// confirm and becomes the only button that closes the screen.
		positiveButton.setVisibility(View.GONE);
		negativeButton = (Button) findViewById(R.id.negative_btn);
		negativeButton.setText(R.string.common_confirm);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击确定后，关闭运动目标dialog活动
				finish();
			}
		});
	}

}
