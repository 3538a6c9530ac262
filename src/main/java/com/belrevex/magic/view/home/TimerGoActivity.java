package com.belrevex.magic.view.home;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import com.belrevex.magic.R;

/**
 * 运动开始前的倒计时：3、2、1、GO，每步一秒，然后返回 RESULT_OK。<br>
 * 由 StartPersonalSportActivity 以请求码 2 启动，运动在本页结束后才开始。
 */
public class TimerGoActivity extends Activity {

	private TextView countText;

	/** 还剩几步：3、2、1，0 为 GO */
	private int count = 3;

	private Handler handler = new Handler();

	private Runnable tick = new Runnable() {
		@Override
		public void run() {
			count--;
			if (count > 0) {
				countText.setText(String.valueOf(count));
			} else if (count == 0) {
				countText.setText(R.string.timer_go);
			} else {
				setResult(RESULT_OK);
				finish();
				return;
			}
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_go);
		countText = (TextView) findViewById(R.id.timer_go_count);
		countText.setText(String.valueOf(count));
		handler.postDelayed(tick, 1000);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	/** 倒计时中不响应返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
