/*
 * Lets the user pick one of two bracelet types. The first opens BraceletActivateActivity. The
 * second opens CaptureActivity only on API level 18 or higher, and otherwise a long toast explains
 * that the phone needs Android 4.3 or later for the Bluetooth bracelet.
 */
package com.belrevex.magic.view.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;

public class BraceletChooseActivity extends BaseActivity implements View.OnClickListener {

	Context context = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bracelet_choose);
		
		View bracelet1 = findViewById(R.id.bracelet1);
		bracelet1.setOnClickListener(this);

		View bracelet2 = findViewById(R.id.bracelet2);
		bracelet2.setOnClickListener(this);

		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bracelet1:
			startActivity(new Intent(context, BraceletActivateActivity.class));
			break;
			
		case R.id.bracelet2:
			// API level 18 is Android 4.3, the release that added Bluetooth Low Energy support,
			// which the toast names as the minimum for the second bracelet.
			if (Build.VERSION.SDK_INT >= 18) {
				startActivity(new Intent(context, CaptureActivity.class));
			} else {
				Toast.makeText(this, "您的手机不支持蓝牙手环，蓝牙手环需要Android4.3或以上系统",
						Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.back:
			finish();
			break;

		default:
			break;
		}
	}
}
