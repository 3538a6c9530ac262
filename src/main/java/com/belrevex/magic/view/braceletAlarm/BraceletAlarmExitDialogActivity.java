/*
 * Shows a two-button confirmation with a message that the alarms are not synced. The left button
 * finishes with result 25, and the right button, relabelled as exit, finishes with result 23, so
 * the caller tells the two choices apart only by result code.
 */
package com.belrevex.magic.view.braceletAlarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrevex.magic.R;

public class BraceletAlarmExitDialogActivity extends Activity implements View.OnClickListener {

    private Button leftButton;

    private Button rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_dialog_horizontal);
        initViews();
    }

    private void initViews() {
        TextView contentView = (TextView) findViewById(R.id.dialog_content);
        contentView.setText(R.string.alarm_not_synced_confirm_exit);

        leftButton = (Button) findViewById(R.id.left_btn);
        rightButton = (Button) findViewById(R.id.right_btn);
        rightButton.setText(R.string.common_exit);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the two dialog buttons are registered, so the default branch does nothing. Leaving
        // with the back key sets neither of these codes.
        switch(v.getId()) {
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
