/*
 * Compound LinearLayout that shows sleep totals for one day: total, light, deep and active time
 * split into hours and minutes, plus the wake-up time. Each constructor runs init, which inflates
 * the layout into this view and then looks up its TextViews. bindDayAtTime chooses the current day
 * or the next one from the given second and fills the views.
 */
package com.belrevex.magic.view.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.braceletdata.BRDailyData;
import com.belrevex.magic.util.TimeUtil;

/**
 * 睡眠数据Control
 */
public class SleepSummaryControl extends LinearLayout
{
    Context context;
    
    // 睡眠时间，长度
    private TextView sleepHour;
    private TextView sleepMinute;

    // 浅睡眠时间，长度
    private TextView lightHour;
    private TextView lightMinute;

    // 深睡眠时间，长度
    private TextView deepHour;
    private TextView deepMinute;
    
    // 活跃时间，长度
    private TextView activeHour;
    private TextView activeMinute;
    
    // 唤醒时间
    private TextView wakeUpTime;
    
    
    public SleepSummaryControl(Context context)
    {
        super(context);
        init(context);
    }

    @SuppressLint("NewApi")
    public SleepSummaryControl(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    public SleepSummaryControl(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }
    
    public void bindDayAtTime(int dayIndex, int second){
        
    	BRDailyData dailyData = BRDailyData.getByDayIndex(dayIndex);
        // If there is no record for the index, nothing is updated and the previous values stay on
        // screen.
        if (dailyData != null)
        {
        	// The view moves to the next day's record only when this day has no wake-up time or
        	// the second is past it, and the next day exists with a go-to-bed time that the second
        	// has reached.
        	if(dailyData.wakeUpTime == null || (dailyData.wakeUpTime != null && second > dailyData.wakeUpTime.getTime()))
        	{
        		BRDailyData nextDatailyData = BRDailyData.getByDayIndex(dayIndex + 1);
        		if(nextDatailyData != null && nextDatailyData.getGoBedTime() != null && second >= nextDatailyData.getGoBedTime().getTime())
        		{
        			dailyData = nextDatailyData;
        		}
        	}
        	// Active time and wake-up time are written only when a wake-up time exists; otherwise
        	// those views keep whatever they showed before.
        	if(dailyData.wakeUpTime != null)
        	{
        		activeHour.setText(String.valueOf(TimeUtil.getHourFromMinuteCount(dailyData.activeSleepTime)));
        		activeMinute.setText(String.valueOf(TimeUtil.getMinuteFromMinuteCount(dailyData.activeSleepTime)));
        		String time = TimeUtil.formatTimeFromMinuteCount(dailyData.wakeUpTime.getMinutes());
        		wakeUpTime.setText(time);
        	}
            // Each minute count is split into its hour part and minute part by TimeUtil.
            int sleepMinute =  dailyData.sleepTimeCount;
            sleepHour.setText(String.valueOf(TimeUtil.getHourFromMinuteCount(sleepMinute)));
            // This local variable shares the field's name, so this. is needed to reach the
            // TextView.
            this.sleepMinute.setText(String.valueOf(TimeUtil.getMinuteFromMinuteCount(dailyData.sleepTimeCount)));
            
            int lightMinute = dailyData.lightSleepTime;
            lightHour.setText(String.valueOf(TimeUtil.getHourFromMinuteCount(lightMinute)));
            this.lightMinute.setText(String.valueOf(TimeUtil.getMinuteFromMinuteCount(lightMinute)));
            
            int deepMinute = dailyData.deepSleepTime;
            deepHour.setText(String.valueOf(TimeUtil.getHourFromMinuteCount(deepMinute)));
            this.deepMinute.setText(String.valueOf(TimeUtil.getMinuteFromMinuteCount(deepMinute)));
        }
    }
    
    private void init(Context context){
        
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children to this layout, which is why
        // findViews can find them afterwards.
        inflater.inflate(R.layout.detail_sleep_summary_view, this);
        
        findViews();
    }

    /**
     * This must run after inflation, or every lookup returns null.
     */
    private void findViews()
    {
        sleepHour = (TextView) findViewById(R.id.sleeptime_hour);
        sleepMinute = (TextView) findViewById(R.id.sleeptime_minute);
        
        lightHour = (TextView) findViewById(R.id.light_time_hour);
        lightMinute = (TextView) findViewById(R.id.light_time_minute);
        
        deepHour = (TextView) findViewById(R.id.deep_time_hour);
        deepMinute = (TextView) findViewById(R.id.deep_time_minute);

        activeHour = (TextView) findViewById(R.id.active_time_hour);
        activeMinute = (TextView) findViewById(R.id.active_time_minute);

        wakeUpTime = (TextView) findViewById(R.id.wakeup_time);
    }
}
