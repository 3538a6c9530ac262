/*
 * Offers a sleep-data sync and sends the user onward. The sync button checks the bracelet mediator
 * from the service locator: with no bracelet connected it shows a warning dialog, otherwise it
 * starts BraceletSyncDialogActivity for a result under request code 30. When that request returns
 * the sync-success code, the screen opens DetailGraphicActivity with the current time and
 * finishes. The headset-plug receiver is registered in onResume and unregistered in onPause, so it
 * is active only while the screen is in the foreground.
 */
package com.belrevex.magic.view.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.CustomDialog;
import com.belrevex.magic.mediator.BraceletSyncMediator2;
import com.belrevex.magic.view.detail.DetailGraphicActivity;
import com.belrevex.magic.view.settings.SettingsUserInfoActivity;

import java.util.Date;

public class NoSleepDataActivity extends BaseActivity implements View.OnClickListener {

	private Activity activity= this;
	
	private ImageButton backButton;
	private Button syncButton;
	
	private BraceletSyncMediator2 braceletSyncMediator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sleep_sync);

		// The lookup key must match the name the mediator was registered under; the cast throws if
		// another type is stored there.
		braceletSyncMediator = (BraceletSyncMediator2) singletonLocator
				.getService("braceletSyncMediator");
		
		initViews();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        registerHeadsetPlugReceiver();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterHeadsetPlugReceiver();
    }
    
    private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		syncButton = (Button) findViewById(R.id.sync);
		
		backButton.setOnClickListener(this);
		syncButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			goBack();
			break;
		case R.id.sync:
			// The connection is checked at click time, so a bracelet plugged in after the screen
			// opened is still detected.
			if (!braceletSyncMediator.isConnected()) {    // 如果手环未插入
			    CustomDialog.Builder builder = new CustomDialog.Builder(activity);
                builder.setTitle(R.string.common_warm_tip);
                builder.setMessage(R.string.sync_plug_in_bracelet_please);
                builder.setPositiveButton(R.string.common_confirm, null);
                builder.show();//弹出框提示
			} else {    //如果手环已插入
                Intent intent = new Intent(activity, BraceletSyncDialogActivity.class);
                intent.setFlags(16);
                intent.putExtra("type", 1);// 1代表睡眠同步
			    // Request code 30 must match the case in onActivityResult, or a successful sync
			    // result is ignored.
			    activity.startActivityForResult(intent, 30);
			}
			break;

		default:
			break;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Any other result code, including a dismissed sync dialog, leaves this screen open for
        // another try.
        case 30:
            switch (resultCode) {
            case SettingsUserInfoActivity.RESULT_CODE_SYNC_SUCCESS:
                Intent detailActivity = new Intent(activity,DetailGraphicActivity.class);
                detailActivity.addFlags(2);
                detailActivity.putExtra("currentTime",new Date());
                startActivity(detailActivity);
                finish();
                break;
            }
            break;
        }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Routing the key through performClick gives hardware Back the same finish-and-animate
			// path as the on-screen button.
			backButton.performClick();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void goBack() {
		finish();
        // overridePendingTransition is called right after finish() so the slide-down animation
        // applies to this closing.
        overridePendingTransition(0, R.anim.activity_slide_out_down);
	}
}
