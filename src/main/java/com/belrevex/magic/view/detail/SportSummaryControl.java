/*
 * Compound LinearLayout that shows one day's sport figures: sport time, goal percentage, calories,
 * average speed, steps and distance. Each constructor runs init, which inflates the layout into
 * this view and then looks up the TextViews. bindDay fetches the day's record by index and writes
 * its values as text.
 */
package com.belrevex.magic.view.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.mediator.SportMediator2;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.util.Utils;

/**
 * 运动数据界面
 */
public class SportSummaryControl extends LinearLayout
{

    TextView calorieText;
    
    TextView speedText;
    
    TextView distanceText;
    
    TextView minuteText;
    
    TextView aimText;
    
    TextView stepsText;
    
    Context context;
    
    public SportSummaryControl(Context context)
    {
        super(context);
        init(context);
    }

    @SuppressLint("NewApi")
    public SportSummaryControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public SportSummaryControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public void bindDay(int dayIndex){
        BRDailyData data = BRDailyData.getByDayIndex(dayIndex);
        // If there is no record for the day, nothing is updated and the previous text stays
        // visible.
        if(data != null)
        {
            // Prefixing an empty string turns each number into its text form.
            minuteText.setText("" + data.sportTime);
            // The goal percentage is worked out from the whole record by SportMediator2.
            aimText.setText("" + SportMediator2.formatStepPercent(data));
            
            calorieText.setText("" + data.caloriesCount);
            // Speed and distance go through Utils.formatDecimal rather than plain string
            // conversion.
            speedText.setText("" + Utils.formatDecimal(data.averageSpeed));
            
            stepsText.setText("" + data.stepCount);
            distanceText.setText(Utils.formatDecimal(data.distanceCount));
        }
    }
    
    private void init(Context context){
        
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the children directly, so the lookups in findViews
        // work.
        inflater.inflate(R.layout.detail_sport_summary_view, this);
        
        findViews();
    }

    private void findViews()
    {
        // 运动数据
        stepsText = (TextView) findViewById(R.id.stepsTextView);
        aimText = (TextView) findViewById(R.id.aimTextView);
        minuteText = (TextView) findViewById(R.id.minuteTextView);
        distanceText = (TextView) findViewById(R.id.distanceTextView);
        speedText = (TextView) findViewById(R.id.speedTextView);
        calorieText = (TextView) findViewById(R.id.calorieTextView);    
    }
}
