/*
 * Shows the result of a training session from the launching intent's extras: a percent string
 * drives a circular progress view, "timeCount" seconds becomes a timer text, and the "trainingDay"
 * list supplies the names in the result list. Back, from the button or the hardware key, opens
 * HomepageActivity and finishes. Share takes a screenshot through ShareUtil, and a result with
 * request code 0 can then post to Tencent Weibo.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.component.progressBar.CircleProgressView;
import com.belrevex.magic.model.TargetItem;
import com.belrevex.magic.model.personalTraining.Training;
import com.belrevex.magic.model.personalTraining.TrainingDay;
import com.belrevex.magic.util.ShareUtil;
import com.belrevex.magic.util.TimeUtil;
import com.belrevex.magic.view.home.HomepageActivity;
import com.tencent.weibo.sdk.android.api.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 训练结果页面。<br>
 * 返回：HomepageActivity
 */
public class PTPlanResultActivity extends Activity {

    private TextView resultTextView;

    private ImageButton backButton;
    private ImageButton shareButton;

    private Bundle extras;
    private TextView timerTextView;
    private Activity activity;

    private CircleProgressView progressBar;
    private RelativeLayout circleLayout;
    private ImageView circleBackground;
    private TextView tipsTextView;

    private ListView resultListView;
    private ResultAdapter resultAdapter;
    private Map<Integer, TargetItem> resultItems;
    TargetItem targetItem = new TargetItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_plan_result);
        activity = this;
        backButton = (ImageButton) findViewById(R.id.detail_top_back);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PTPlanResultActivity.this.startActivity(new Intent(activity,
                        HomepageActivity.class));
                finish();
            }
        });

        circleBackground = (ImageView) findViewById(R.id.pt_plan_result_circle_bg);
        resultTextView = (TextView) findViewById(R.id.pt_plan_result_tv);

        extras = getIntent().getExtras();
        if (extras != null) {
            resultTextView.setText("您已经完成总体进度的" + extras.getString("percent") + "。");
            String percentProgress = extras.getString("percent");
            // Splitting on "%" leaves the number in progress[0]: "45%" becomes ["45"], and
            // Float.valueOf gives 45.0f, which is passed to animateProgress.
            String[] progress = percentProgress.split("%");

            // Created in code and sized from the background image's layout height, so the ring
            // fits the circle image it is drawn over.
            progressBar = new CircleProgressView(this, null, circleBackground);
            progressBar.setSize(circleBackground.getLayoutParams().height);
            progressBar.setTitle("完成计划");
            progressBar.setUnit("");
            progressBar.setAltText(percentProgress);
            progressBar.animateProgress(200, Float.valueOf(progress[0]), 100f);
            circleLayout = (RelativeLayout) findViewById(R.id.pt_plan_result_circle_layout);
            circleLayout.addView(progressBar);
        }
        tipsTextView = (TextView) findViewById(R.id.tips);

        // 分享按钮
        shareButton = (ImageButton) findViewById(R.id.detail_top_share);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtil.prepareScreenShot(activity);
            }
        });

        initTimer();

        initResultItems();

        // Building the list assumes the intent carried extras with a "trainingDay" TrainingDay,
        // whose training list gives one row per training, in order.
        TrainingDay td = (TrainingDay) extras.getSerializable("trainingDay");

        List<String> resultNames = new ArrayList<String>();

        for (int i = 0; i < td.getTrainingList().size(); i++) {
            resultNames.add(td.getTrainingList().get(i).getName());

        }
        resultAdapter = new ResultAdapter(resultNames, PTPlanResultActivity.this);
        resultListView = (ListView) findViewById(R.id.lv_result);
        resultListView.setAdapter(resultAdapter);
    }

    private void initTimer() {
        timerTextView = (TextView) findViewById(R.id.timerResultTextView);
        if (extras != null) {
            // getInt returns 0 when "timeCount" is missing; the value is a count of seconds,
            // formatted by TimeUtil.
            int timeCount = extras.getInt("timeCount");
            timerTextView.setText(TimeUtil.formatTimeFromSecondCount(timeCount));
        }
    }

    private void initResultItems() {

        // Keys are 0-based positions in the day's training list, so for three trainings the keys
        // are 0, 1 and 2.
        resultItems = new HashMap<Integer, TargetItem>();
        TrainingDay td = null;
        if (extras != null) {
            td = (TrainingDay) extras.getSerializable("trainingDay");
        }
        if (td != null) {
            int i = 0;
            for (Training t : td.getTrainingList()) {
                targetItem.setId(R.drawable.icon_pt_plan_result);
                targetItem.setName(t.getName());
                resultItems.put(i, targetItem);
                i++;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Sends the hardware back key through the back button, so it also goes to
                // HomepageActivity instead of simply closing this screen.
                backButton.performClick();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the only result handled here; the Weibo share runs only after the
        // check on the stored "ACCESS_TOKEN".
        if (requestCode == 0) {
            if ("" != Util.getSharePersistent(activity, "ACCESS_TOKEN")) {
                ShareUtil.shareToTencentWeibo(this);
            }
        }
    }
}
