/*
 * Shows the help menu, which leads to four guide screens, and closes with a slide-out-down
 * animation. One click handler serves the back button and all four entries. It ignores a click
 * that comes less than 800 ms after the last accepted one, and the hardware back key goes through
 * the same handler.
 */
package com.belrevex.magic.view.guide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrevex.magic.R;

public class HelpActivity extends Activity implements View.OnClickListener {
    private Activity activity = this;
    private long lastClickTime;
    private ImageButton backButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_layout);
        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        LinearLayout newGuideLayout = (LinearLayout) findViewById(R.id.new_guide);
        LinearLayout debugLayout = (LinearLayout) findViewById(R.id.debug_guide);
        LinearLayout faqLayout = (LinearLayout) findViewById(R.id.faq_guide);
        LinearLayout adaptationLayout = (LinearLayout) findViewById(R.id.adaptation_guide);
        newGuideLayout.setOnClickListener(this);
        debugLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        adaptationLayout.setOnClickListener(this);
        
    }

    @Override
    public void onClick(View view) {
        long now = System.currentTimeMillis();
        //两次点击间隔小于0.8s时忽略，防止多次快速点击
        if (now - lastClickTime < 800)return;
        lastClickTime = now;
        Intent intent = new Intent();
        switch (view.getId()) {
        case R.id.back:
            finish();
            // Must follow finish: no enter animation is set, and this screen slides out downward.
            overridePendingTransition(0, R.anim.activity_slide_out_down);
            break;
        case R.id.new_guide:
            intent.setClass(activity, BraceletNewGuideActivity.class);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);
            break;
        case R.id.debug_guide:
            intent.setClass(activity, BraceletDebugHelpActivity.class);
            startActivity(intent);
            break;
        case R.id.faq_guide:
            intent.setClass(activity, FAQActivity.class);
            startActivity(intent);
            break;
        case R.id.adaptation_guide:
            intent.setClass(activity, AdaptationActivity.class);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // performClick runs the debounced back path, and super.onKeyDown still runs after it,
            // so the platform's own back handling is not suppressed.
            backButton.performClick();
            break;
        default:
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
