/*
 * One parsed segment of bracelet activity: a day index, a start offset and a duration in
 * half-minutes within that day, a state code, a sleep flag, steps and distance. A day has
 * 60*60*24/30 = 2880 half-minute slots. The second constructor splits absolute half-minute
 * timestamps into day and offset with that count, and getStart and getEnd rebuild absolute values
 * the same way. GetStateString and GetDurationString build localised text from the application's
 * string resources.
 */
package com.belrevex.magic.model.braceletdata;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.R;

/**
 * data model (detail data)
 *
 */
public class BRDetailData {

	/**
	 * Sit idle
	 */
	public static final int STATE_IDLE = 0;
	
	/**
	 * walking
	 */
	public static final int STATE_WALKING = 1;
	
	/**
	 * running
	 */
	public static final int STATE_RUNNING = 2;
	
	/**
	 * sleep active
	 */
	public static final int STATE_SLEEP_ACTIVE = 3;
	
	
	/**
	 * sleep light
	 */
	public static final int STATE_SLEEP_LIGHT = 4;

	/**
	 * sleep sound
	 */
	public static final int STATE_SLEEP_DEEP = 5;
	/**
	 * current day index
	 */
	private int dayIndex;
	
	/**
	 * sleep mode
	 */
	private boolean isSleep;
	
	/**
	 * state
	 */
	private int state;
	
	/**
	 * begin time
	 */
	private int begin;
	
	/**
	 * duration (half minutes)
	 */
	private int duration;
	
	/**
	 * steps
	 */
	private int steps;
	
	/**
	 * distance
	 */
	private int distance;

	public BRDetailData(int dayIndex, boolean isSleep, int state, int begin, int duration, int steps, int distance) {
		super();
		this.dayIndex = dayIndex;
		this.isSleep = isSleep;
		this.state = state;
		this.begin = begin;
		this.duration = duration;
		this.steps = steps;
		this.distance = distance;
	}
	
	/**
	 * Example: timeStart 6000 and timeEnd 6060 give dayIndex 2, begin 240 and duration 60
	 * half-minutes. A timeEnd earlier than timeStart makes duration negative.
	 */
	public BRDetailData(int timeStart, int timeEnd, int state, boolean isSleep,
			int steps, int distance) {
		super();
		
		this.dayIndex = timeStart / (60 * 60 * 24 / 30);
		this.begin = timeStart % (60 * 60 * 24 / 30);
		int duration = timeEnd - timeStart;
		
		this.duration = duration;
		this.state = state;
		this.isSleep = isSleep;
		this.steps = steps;
		this.distance = distance;
	}

	/**
	 * Leaves every field at its default of zero or false.
	 */
	public BRDetailData() {
		super();
	}
	
	@Override
	public String toString() {
		return "BRDetailData [dayIndex=" + dayIndex + ", isSleep=" + isSleep
				+ ", state=" + state + ", begin=" + begin + ", duration="
				+ duration + ", steps=" + steps + ", distance=" + distance + "]";
	}

	public int getDayIndex() {
		return dayIndex;
	}
	
	public void setDayIndex(int dayIndex) {
		this.dayIndex = dayIndex;
	}
	
	public boolean isSleep() {
		return isSleep;
	}
	
	public void setSleep(boolean isSleep) {
		this.isSleep = isSleep;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int state) {
		this.state = state;
	}
	
	public int getBegin() {
		return begin;
	}
	
	public void setBegin(int begin) {
		this.begin = begin;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public int getSteps() {
		return steps;
	}
	
	public void setSteps(int steps) {
		this.steps = steps;
	}
	
	public int getDistance() {
		return distance;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public int getStart() {
		
		// Inverse of the two-timestamp constructor: day 2 and begin 240 give 6000.
		return (dayIndex * (60 * 60 * 24 / 30)) + begin;
		
	}
	
	public int getEnd() {

		// When begin + duration passes 2880, the sum still yields the correct absolute value on
		// the next day.
		return dayIndex * (60 * 60 * 24 / 30) + begin + duration;
	
	}
	
	/**
	 * Codes outside the six states return an empty string.
	 */
	public String GetStateString()
	{
        String StringToReturn = "";
       
        switch(this.state)
        {
            case STATE_IDLE:
                StringToReturn = MainApplication.getInstance().getString(R.string.home_state_sit);
                break;
            case STATE_WALKING:
                StringToReturn = MainApplication.getInstance().getString(R.string.home_state_walk);
                break;
            case STATE_RUNNING:
                StringToReturn = MainApplication.getInstance().getString(R.string.home_state_run);
                break;
            case STATE_SLEEP_ACTIVE:
            		StringToReturn = MainApplication.getInstance().getString(R.string.home_state_active);
            		break;
            case STATE_SLEEP_LIGHT:
            	StringToReturn = MainApplication.getInstance().getString(R.string.common_sleep_light);
                break;
            case STATE_SLEEP_DEEP:
            	StringToReturn = MainApplication.getInstance().getString(R.string.common_sleep_sound);
                break;
    }
        return StringToReturn;    	
	}
	
	/**
	 * The unit depends on size. Below 2 half-minutes it gives seconds (1 gives 30). From 120 up it
	 * gives whole hours, truncated (200 gives 1). Otherwise it gives whole minutes (7 gives 3).
	 */
	public String GetDurationString()
    {	
		String StringToReturn = "";
    	if(duration<2)// less than a minute
    	{
    		String unit =  MainApplication.getInstance().getResources().getString(R.string.unit_second);
    		StringToReturn = String.valueOf(duration*30) + unit;
    	}
    	else   if(duration>=120)
    	{
    		String unit =  MainApplication.getInstance().getResources().getString(R.string.unit_hour);
    		StringToReturn = String.valueOf(duration/120) + unit;
    	}
        else
        {
        	String unit = MainApplication.getInstance().getResources().getString(R.string.unit_minute);
        	StringToReturn = String.valueOf(duration/2) + unit;
        }
        return StringToReturn;
    }
}
