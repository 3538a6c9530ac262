/*
 * Lists the available training programmes plus a feedback entry. Where a tap or back press leads
 * depends on whether a schedule already exists and how the page was launched. loadArguments reads
 * the launch flag and the mediator's programme list before initList builds the adapter from that
 * list, so the order in onCreate matters. A launch flag of 1 marks entry from
 * PTPlanDetailActivity's left button; back then simply finishes, and a plan tap opens
 * PTPlanActivity with the same flag.
 */
package com.belrevex.magic.view.personalTraining;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.mediator.PersonalTrainingMediator;
import com.belrevex.magic.mediator.UserMediator;
import com.belrevex.magic.model.personalTraining.Programme;

import java.util.List;

/**
 * 
 * 私教模块 计划列表 （初始无计划 、已有计划通用）
 * 
 */
public class PTPlanListActivity extends BaseActivity implements View.OnClickListener {
    private Activity activity = this;
    private ListView listView;
    private PlanTypeAdapter listAdapter;
    private List<Programme> programmeList;
    private UserMediator userMediator;
    private ImageButton backButton;
    private PersonalTrainingMediator scheduleMediator;
    /**
     * 0 for a normal launch, 1 when opened from PTPlanDetailActivity with flag 1.
     */
    private int launchFlags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pt_plan_list);

        this.userMediator = (UserMediator) this.singletonLocator
                .getService("userMediator");
        this.scheduleMediator = (PersonalTrainingMediator) this.singletonLocator
                .getService("scheduleMediator");

        loadArguments();
        initTopBar();
        initList();
    }
    
    private void loadArguments() {
        // Masking with 1 keeps only the lowest intent flag bit, so the value is always 0 or 1.
        launchFlags = getIntent().getFlags() & 1;
        programmeList = scheduleMediator.getProgrammes();
    }

    /**
     * 顶部栏
     */
    private void initTopBar() {
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(R.string.title_choose_a_plan);
        ImageButton nextbutton = (ImageButton) findViewById(R.id.next);
        nextbutton.setVisibility(View.INVISIBLE);
    }

    /**
     * 列表
     */
    private void initList() {
        listView = (ListView) findViewById(R.id.pt_list);
        listAdapter = new PlanTypeAdapter(this, programmeList);
        listView.setAdapter(listAdapter);
        
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                PlanTypeAdapter.PlanViewHolder holder = (PlanTypeAdapter.PlanViewHolder) view.getTag();
                // The action comes from the holder's own position field set by the adapter, not
                // the clicked row index: 0 is a plan row, 1 is the feedback row, and any other
                // value does nothing.
                switch (holder.position) {
                case 0: // 类型
                    Intent intent = new Intent();
                    // With a schedule already running, a normal launch returns to its detail page,
                    // and a launch from the detail page picks a new plan in PTPlanActivity,
                    // passing flag 1 along.
                    if (null != scheduleMediator.getSchedule()) { // 已有计划
                        if (launchFlags == 0) {
                            intent.setFlags(0);
                            intent.setClass(activity, PTPlanDetailActivity.class);
                        } else if (launchFlags == 1) { // 从PTPlanDetailActivity进入
                            intent.setFlags(1);
                            intent.putExtra("programmeType", holder.type);
                            intent.setClass(activity, PTPlanActivity.class);
                        }
                    } else {
                        // Without a schedule, the clicked row index picks from programmeList, so
                        // rows must line up with the list order; the programme is sent together
                        // with its type.
                        Programme programme = programmeList.get(position);
                        intent.setClass(activity, PTPlanActivity.class);
                        intent.putExtra("programme", programme);
                        intent.putExtra("programmeType", holder.type);
                    }
                    activity.startActivity(intent);
                    break;

                case 1: // 反馈提交
                    startActivity(new Intent(activity, PTPlanFeedbackActivity.class));
                    break;
                }
            }
        };

        listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // With launchFlags 0 and a schedule present, a user id of 0 exits and any other id
            // opens the detail page; with no schedule it exits. With launchFlags 1 it just
            // finishes, uncovering the detail page left open beneath.
            switch (launchFlags) {
            case 0:
                if (null != scheduleMediator.getSchedule()) {
                    if (userMediator.getUser().getId() == 0) {
                        exitWithAnimation();
                    } else{
                        startActivity(new Intent(activity, PTPlanDetailActivity.class));
                    }
                } else {
                    exitWithAnimation();
                }
                break;

            case 1:
                finish();
                break;
                
            default:
                break;
            }
            break;

        default:
            break;
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The hardware back key is routed through the back button so both follow the same
            // rules.
            backButton.performClick();
            return true;

        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void exitWithAnimation() {
        finish();
        // Called after finish so the slide-out-down animation applies to this exit, with no enter
        // animation for the screen below.
        overridePendingTransition(0, R.anim.activity_slide_out_down);
    }
}
