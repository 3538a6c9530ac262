/*
 * Shows a one-button message dialog whose title and content come from the "title" and "content"
 * string extras. The button hides nothing but the unused positive button and closes the dialog
 * with result 0.
 */
package com.belrevex.magic.view.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.magic.R;

/**
 * 通用提示对话框
 * 
 * 使用例子 
 * Intent dialog = new Intent();
 * dialog.putExtra("title", "提示");
 * dialog.putExtra("content", "测试内容");
 * dialog.setClass(this, MessageDialogActivity.class);
 * startActivity(dialog);
 */
public class MessageDialogActivity extends Activity{

	private String title;
	private String content;
	
	private TextView titleTextView;
	private TextView contentTextView;
	
	// 按钮容器
	private LinearLayout button_wrap;
	private Button positiveButton;
	private Button negativeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.message_dialog_vertical);
		Intent from = this.getIntent();
		// getStringExtra returns null when the key is missing.
		content = from.getStringExtra("content");
		title = from.getStringExtra("title");
		
		
		initView();
	}
	
	// 只有一个按钮的提示dialog
	private void initView(){
		positiveButton = (Button) findViewById(R.id.positive_btn);
		
		// Gone rather than invisible, so the remaining button takes the space.
		positiveButton.setVisibility(View.GONE);
		
		
		negativeButton = (Button) findViewById(R.id.negative_btn);
		negativeButton.setText(R.string.common_got_it);
		negativeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller receives 0 whether it cares about the result or not.
				setResult(0);
				finish();
			}
		});
		
		
		titleTextView = (TextView) findViewById(R.id.dialog_title);
		contentTextView = (TextView) findViewById(R.id.dialog_content);
		
		
		// Only an empty string gets the default text. A missing extra is null, fails the "".equals
		// check and goes to setText as is.
		titleTextView.setText("".equals(title)? getResources().getString(R.string.common_warm_tip) : title);
		contentTextView.setText("".equals(content)? getResources().getString(R.string.common_nothing) : content);
	}
}
