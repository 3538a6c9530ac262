/*
 * Sets up a personal sport session: it shows the chosen sport type and pattern, lets the user
 * change them in two picker screens, and on start hands the settings to the sport mediator and
 * opens the sport screen. The selection lives in four fields, typeId, modeId, distance and time,
 * which are packed into a bundle for each picker and for the sport screen and read back from
 * picker results. While the mediator reports a recording in progress, the pickers are locked and
 * the start button reopens the running session without overwriting its settings. A guide is shown
 * on the first visit until dismissed.
 */
package com.belrevex.magic.view.personalSport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.mediator.SportMediator;
import com.belrevex.magic.model.Hobby;
import com.belrevex.magic.util.MyAnimationsUtil;

import java.util.ArrayList;
import java.util.List;

public class PersonalSportActivity extends BaseActivity implements OnClickListener {
    
    private Context context = PersonalSportActivity.this;
    
    private LinearLayout sportTypeLayout;
    
    private LinearLayout sportPatternLayout;

    private ImageButton backButton;
    
    private Button startButton;
    
    private TextView sportTypeText;
    
    private ImageView sportTypeIcon;
    
    private ImageView sportPatternIcon;
    
    private TextView sportPatternText;
    
    private TextView sportPatternDetailText;
    
    private SportMediator sportMediator;
    
    /**
     * Defaults until a picker returns values: distance "0.5" and time "5" are kept as strings
     * because they travel as bundle strings; type and mode both start at 1.
     */
    private String distance = String.valueOf(0.5);
    
    private String time = String.valueOf(5);
    
    private int typeId = 1;
    
    private int modeId = 1;
    
    //目前拥有的爱好
    private List<Hobby> hobbies = new ArrayList<Hobby>();
    
    private LinearLayout sportLayout;
    
    private RelativeLayout guideLayout;
    
    public void initViews() {
        backButton = (ImageButton) findViewById(R.id.back);
        
        TextView backTitle = (TextView) findViewById(R.id.title);
        backTitle.setText(getResources().getString(R.string.title_sport_setting));
        sportTypeLayout = (LinearLayout) findViewById(R.id.sport_type);
        sportPatternLayout = (LinearLayout) findViewById(R.id.sport_pattern);
        startButton = (Button) findViewById(R.id.btn_start);
        
        sportTypeIcon = (ImageView) findViewById(R.id.sport_type_icon);
        sportTypeText = (TextView) findViewById(R.id.sport_type_selected);
        
        sportPatternIcon = (ImageView) findViewById(R.id.sport_pattern_icon);
        sportPatternText = (TextView) findViewById(R.id.sport_pattern_selected);
        sportPatternDetailText = (TextView) findViewById(R.id.sport_pattern_detail);
        //第一次进入 私人运动进行引导
        boolean isFirst = PreferenceHelper.getBoolean("isFirstInPersonalSport", true);
        sportLayout = (LinearLayout) findViewById(R.id.ps_layout);
        guideLayout = (RelativeLayout) findViewById(R.id.new_guide);
        if (isFirst) {
            guideLayout.setVisibility(View.VISIBLE);
            Button btn = (Button) findViewById(R.id.entrance);
            btn.setOnClickListener(this);
        } else {
            guideLayout.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ps_setting);
        
        sportMediator = (SportMediator) singletonLocator.getService("personalSportMediator");
        
        this.initViews();
        hobbies = sportMediator.getHobbies();
        startButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!sportMediator.isRecording()) {
                    // A new session is seeded from the selection: distance parsed as a double goes
                    // to setMaxSpeed, time parsed with Integer.valueOf goes to setStepCount and
                    // throws NumberFormatException unless it holds a whole number, and the seconds
                    // counter is reset to 0.
                    sportMediator.setMaxSpeed(Double.valueOf(distance));
                    sportMediator.setStepCount(Integer.valueOf(time));
                    sportMediator.setSportType(typeId);
                    sportMediator.setPace(modeId);
                    sportMediator.setSeconds(0);
                    startSport();
                } else {
                    // While recording, the mediator's settings are kept and the sport screen is
                    // simply reopened.
                    startSport();
                }
            }
        });
        
        backButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
                // No enter animation and a slide-down exit; the back key reaches this listener
                // through performClick, so both ways out animate the same.
                overridePendingTransition(0, R.anim.activity_slide_out_down);
            }
        });
        
        sportTypeLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Pickers open only when nothing is recording; request code 0 is the type picker
                // and 1 the pattern picker, though onActivityResult does not look at the code.
                if (!sportMediator.isRecording()) {
                    Intent sportTypeIntent = new Intent(context, PersonalSportTypeActivity.class);
                    sportTypeIntent.putExtras(buildArguments());
                    startActivityForResult(sportTypeIntent, 0);
                }
            }
        });
        
        sportPatternLayout.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (!sportMediator.isRecording()) {
                    Intent sportPatternIntent = new Intent(context,
                            PersonalSportPatternActivity.class);
                    sportPatternIntent.putExtras(buildArguments());
                    startActivityForResult(sportPatternIntent, 1);
                }
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // While recording, type and mode come from the mediator so the summary shows the running
        // session; distance and time are not read back from it.
        if (sportMediator.isRecording()) {
            startButton.setText(R.string.ps_in_sport);
            typeId = sportMediator.getSportType();
            modeId = sportMediator.getPace();
            
            sportTypeLayout.setClickable(false);
            sportPatternLayout.setClickable(false);
        } else {
            sportTypeLayout.setClickable(true);
            sportPatternLayout.setClickable(true);
        }
        refreshSummary();
    }
    
    public void onClickHistory(View v) {
        Intent historyIntent = new Intent(this, PersonalSportHistoryActivity.class);
        startActivity(historyIntent);
    }
    
    /**
     * Leaves the selection unchanged when the result has no intent or no extras; a missing int key
     * reads as 0 and a missing string as null.
     */
    private void restoreSelection(Intent data) {
        Bundle bundle = null;
        if (data != null) {
            bundle = data.getExtras();
            if (bundle != null) {
                typeId = bundle.getInt("typeId");
                modeId = bundle.getInt("modeId");
                distance = bundle.getString("distance");
                time = bundle.getString("time");
            }
        }
    }
    
    private void startSport() {
        Intent sportIntent = new Intent(context, StartPersonalSportActivity.class);
        sportIntent.putExtras(buildArguments());
        
        startActivity(sportIntent);
        
        // Finishing here means leaving the sport screen does not land back on this settings
        // screen.
        finish();
    }
    
    private void refreshSummary() {
        // Type ids 1, 2, 3 and 6 and mode ids 1 to 3 have a display; any other id leaves the
        // previous icon and text in place.
        if (hobbies.size() > 0) {
            switch (typeId) {
            case 1:
                sportTypeIcon.setImageResource(R.drawable.icon_hobby_walking_pressed);
                sportTypeText.setText(R.string.ps_sport_type_walk);
                break;
            case 2:
                sportTypeIcon.setImageResource(R.drawable.icon_hobby_running_pressed);
                sportTypeText.setText(R.string.ps_sport_type_run);
                break;
            case 3:
                sportTypeIcon.setImageResource(R.drawable.icon_hobby_riding_pressed);
                sportTypeText.setText(R.string.ps_sport_type_ride);
                break;
            case 6:
                sportTypeIcon.setImageResource(R.drawable.icon_hobby_climbing_pressed);
                sportTypeText.setText(R.string.ps_sport_type_climb);
                break;
            }
            switch (modeId) {
            case 1:
                sportPatternIcon.setImageResource(R.drawable.ps_pattern_icon_normal);
                sportPatternText.setText(R.string.ps_sport_mode_normal);
                sportPatternDetailText.setText("");
                break;
            case 2:
                sportPatternIcon.setImageResource(R.drawable.ps_pattern_icon_distance);
                sportPatternText.setText(R.string.ps_sport_mode_distance);
                // In distance mode the default "0.5" shows as 0.5 followed by the kilometre unit
                // string.
                sportPatternDetailText.setText(new StringBuilder(String.valueOf(distance)).append(
                        getString(R.string.unit_km)).toString());
                break;
            case 3:
                sportPatternIcon.setImageResource(R.drawable.ps_pattern_icon_time);
                sportPatternText.setText(R.string.ps_sport_mode_timing);
                sportPatternDetailText.setText(new StringBuilder(String.valueOf(time)).append(
                        getString(R.string.unit_minute)).toString());
                break;
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes 0 and 1 restore the returned selection and redraw the summary; any other
        // code, including Activity.RESULT_OK which is -1, starts the sport at once without reading
        // the returned data.
        if (resultCode == 0 || resultCode == 1) {
            restoreSelection(data);
            refreshSummary();
        } else {
            startSport();
        }
    }
    
    /**
     * These keys must match the ones restoreSelection reads back from a picker's result.
     */
    private Bundle buildArguments() {
        Bundle argBundle = new Bundle();
        argBundle.putInt("typeId", typeId);
        argBundle.putInt("modeId", modeId);
        argBundle.putString("distance", distance);
        argBundle.putString("time", time);
        return argBundle;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // The back key is redirected to the back button so it finishes with the same slide-out
            // animation; other keys get the default handling.
            backButton.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.entrance:
            // Flips from the guide to the main layout and stores false so initViews hides the
            // guide on later visits.
            MyAnimationsUtil.startFlipit(guideLayout, sportLayout);
            PreferenceHelper.saveBoolean("isFirstInPersonalSport", false);
            break;
        default:
            break;
        }
    }
    
}
