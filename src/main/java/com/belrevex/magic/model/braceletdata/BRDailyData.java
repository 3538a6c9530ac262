/*
 * Builds one day's summary of activity and sleep from stored raw bracelet records and keeps the
 * results in public fields. getByDayIndex loads raw records for the day and the day before and
 * turns them into detail segments through ByteConverter and NativeParse.parseDetail. calSportData
 * then totals the day's walking and running. NativeParse.getSleep merges the previous day's and
 * the current day's sleep segments into sleepDetailData, which calSleepData summarises.
 * getSleepStickList later samples sleepDetailData between the go-to-bed and wake-up times into at
 * most 150 Stick entries, so calSleepData must have set those times first. Detail durations are
 * half-minutes, and the totals stored here are halved to minutes.
 */
package com.belrevex.magic.model.braceletdata;

import com.belrevex.lepao.community.ByteConverter;
import com.belrevex.lepao.community.NativeParse;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.MainApplication;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.mediator.SportDataConverter;
import com.belrevex.magic.util.SportDataTransferUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Bracelet daily data
 *
 */
public class BRDailyData {
	
	/**
	 * Kilometres, set by calSportData from the segments' metre totals divided by 1000.
	 */
	public double distanceCount;
	
	/**
	 * current day index
	 */
	public int day;
	
	/**
	 * minutes of light sleep
	 */
	public int lightSleepTime;

	/**
	 * minutes of deep sleep
	 */
	public int deepSleepTime;
	
	/**
	 * go to bed time (last night)
	 */
	public BRTimestamp goBedTime;
	
	/**
	 * wake up time
	 */
	public BRTimestamp wakeUpTime;
	
	/**
	 * sleep period in minutes
	 */
	public int sleepTimeCount;
	
	
	/**
	 * ON bed time total
	 */
	public int onBedTimeCount;
	
	
	/**
	 * active sleep time
	 */
	public int activeSleepTime;
	
	
	/**
	 * Set by either calSportData, from walking and running segments or from the hourly sportDatas.
	 */
	public int stepCount;

	
	
	/**
	 * sport time
	 */
	public int sportTime;
	
	/**
	 * calorie
	 */
	public int caloriesCount;
	
	/**
	 * average speed
	 */
	public double averageSpeed;
	
	/**
	 * max calories total
	 */
	public int maxCalories;
	
	/**
	 * hourly runnning data
	 */
	public List<BRSportData> sportDatas = new ArrayList<BRSportData>();

	/**
	 * Filled by NativeParse.getSleep inside getByDayIndex and read by getSleepStickList. It is
	 * package-private with no setter, so an instance built any other way has an empty stick list.
	 */
	ArrayList<BRDetailData> sleepDetailData = new ArrayList<BRDetailData>();
	
	/**
	 * True when there is sleep time or at least one step.
	 */
	public boolean hasAnyData(){
		return (lightSleepTime + deepSleepTime) != 0 || stepCount > 0;
	}
	
	/**
	 * Get sport data by time index
	 * 
	 * @param index 0~ 23
	 * @return BRSportData
	 */
	public BRSportData getSportDataByTimeIndex(int index) {
		// Linear scan that returns the first entry with that hour, or null when none matches.
		for (BRSportData data : sportDatas) {
			if (data.getHourIndex() == index) {
				return data;
			}
		}
		return null;
	}
	
	
	
	/**
	 * The previous day's raw records are fetched and merged ahead of the current day's, so the
	 * parser sees one continuous stream and sleep that began on the previous day can be kept.
	 */
	public static BRDailyData getByDayIndex(int dayIndex){
		int userId = MainApplication.getInstance().userId;
		
		//get day data
		ArrayList<LPSportData> originalData = (ArrayList<LPSportData>) BraceletOriginalDataDao.getInstance().getDayData(dayIndex, userId);
		// Both results are cast to ArrayList, and this one is then mutated by addAll, so
		// getDayData must hand back a mutable ArrayList.
		ArrayList<LPSportData> beforeRawData = (ArrayList<LPSportData>) BraceletOriginalDataDao.getInstance().getDayData(dayIndex - 1, userId);
		
		//merge before day data and current day data(include sleep)
		beforeRawData.addAll(originalData);
		
		//convert to Lepao Format
		ArrayList<LPSportData> mergedData = ByteConverter.convert(beforeRawData);
		//convert to detail data
		List<BRSportData> sportData = SportDataConverter.toBraceletSportData(originalData);
		
		// Hourly entries come only from the current day's raw records, not from the merged list.
		BRDailyData data = new BRDailyData();
		data.day = dayIndex;
		data.setSportDatas(sportData);

		
		//unified detail data(3 types)
		boolean isAutoUseSleep = PreferenceHelper.getBoolean("autoModeStatus", true);

		ArrayList<BRDetailData> unifiedData = new ArrayList<BRDetailData>();
		ArrayList<BRDetailData> beforeUnified = new ArrayList<BRDetailData>();
		ArrayList<BRDetailData> currentUnified = new ArrayList<BRDetailData>();
		// The mode argument is 1 when the autoModeStatus preference is on (default true), else 0.
		// Segments of both days land in unifiedData, each carrying its day index.
		NativeParse.parseDetail(mergedData, isAutoUseSleep ? 1 : 0, unifiedData);
		
		
		// Segments of any other day index are dropped.
		for (BRDetailData brDetailData : unifiedData) {
			if(brDetailData.getDayIndex() == dayIndex - 1){
				beforeUnified.add(brDetailData);
			} else if(brDetailData.getDayIndex() == dayIndex){
				currentUnified.add(brDetailData);
			}

		}
		
		// Runs on all current-day segments before the sleep filtering below removes non-sleep
		// entries from this same list. calSportData skips sleep segments itself.
		data.calSportData(currentUnified);
		
		// Removing by index shifts later items left, so j steps back to re-check the same slot.
		for (int j = 0; j < beforeUnified.size(); j++) {
			if (!beforeUnified.get(j).isSleep()) {
				beforeUnified.remove(j);
				j--;
			}
		}
		
		for (int i = 0; i < currentUnified.size(); i++) {
			BRDetailData item = currentUnified.get(i);
			// Keeps only sleep segments of the current day, with the same index step-back as
			// above.
			if (!item.isSleep() || item.getDayIndex() > dayIndex) {
				currentUnified.remove(i);
				i--;
			}
		}
		

		//get sleep detail data
		NativeParse.getSleep(beforeUnified,currentUnified,data.sleepDetailData);
		// The sleep summary reads what getSleep wrote into sleepDetailData, not the filtered
		// lists.
		data.calSleepData(data.sleepDetailData);
		
		return data;
	
	}
	
	/**
	 * Go-to-bed is the first sleep segment's start, and wake-up is the last sleep segment's end.
	 * On-bed time therefore includes any gaps, while sleepTimeCount counts only light plus deep
	 * time, with active sleep reported apart. Example: 240 light and 120 deep half-minutes give
	 * sleepTimeCount 180 minutes. With no sleep segment the method returns and leaves the fields
	 * unchanged.
	 */
	public void calSleepData(List<BRDetailData> details) {
		if (details.size() == 0) {
			return;
		}

		BRDetailData firstSleep = getFirstSleepData(details);
		BRDetailData lastSleep = getLastSleepData(details);
		if (firstSleep == null || lastSleep == null) {
			return;
		}
		
		// totals in half-minute units
		int totalActiveSleepTime = 0;
		int totalDeepSleepTime = 0;
		int totalLightSleepTime = 0;
		
		for (BRDetailData item : details) {
			if (item.isSleep()) {
				if (item.getState() == BRDetailData.STATE_SLEEP_LIGHT) {
					totalLightSleepTime += item.getDuration();
				} else if (item.getState() == BRDetailData.STATE_SLEEP_DEEP) {
					totalDeepSleepTime += item.getDuration();
				} else if (item.getState() == BRDetailData.STATE_SLEEP_ACTIVE) {
					totalActiveSleepTime += item.getDuration();
				}
			}
		}
		
		int sleepTimeCount = totalLightSleepTime + totalDeepSleepTime;
		
		BRTimestamp goBed = new BRTimestamp(firstSleep.getDayIndex(), firstSleep.getBegin());
		BRTimestamp wakeUp = new BRTimestamp(lastSleep.getDayIndex(),  lastSleep.getBegin() + lastSleep.getDuration());
		// Works across midnight. Bed at day 4 time 2700 and wake at day 5 time 900 give 2880 + 900
		// - 2700 = 1080 half-minutes, stored as 540 minutes.
		int onBedTimeCount = wakeUp.minus(goBed);
		
		setGoBedTime(goBed);
		setWakeUpTime(wakeUp);
		// Integer halving drops an odd leftover half-minute.
		setActiveSleepTime(totalActiveSleepTime / 2);
		setLightSleepTime(totalLightSleepTime / 2);
		setDeepSleepTime(totalDeepSleepTime / 2);
		setSleepTimeCount(sleepTimeCount / 2);
		setOnBedTimeCount(onBedTimeCount / 2);
		
	}
	

	
	private BRDetailData getFirstSleepData(List<BRDetailData> details) {
		for (int i = 0; i < details.size(); i++) {
			BRDetailData item = details.get(i);
			if (item.isSleep()) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Scans from the end and returns null when no segment is sleep.
	 */
	private BRDetailData getLastSleepData(List<BRDetailData> details) {
		for (int i = details.size() -1; i >= 0; i--) {
			BRDetailData item = details.get(i);
			if (item.isSleep()) {
				return item;
			}
		}
		return null;
	}
	
	
	/**
	 * calculate sport data
	 * @param details 
	 */
	public void calSportData(List<BRDetailData> details) {
		int totolStep = 0;
		int totalTime = 0;
		int totalCalories = 0;
		double totalMeter = 0;/*meter*/
		double aveSpeed = 0;
		// Empty input returns before any setter runs, so the fields keep their earlier values
		// (zero on a new instance).
		if (details.size() == 0) {
			return;
		}
		
		// Only non-sleep walking and running segments count; idle segments add nothing.
		for (BRDetailData item : details) {
			if (!item.isSleep() && (item.getState() == BRDetailData.STATE_RUNNING ||
					item.getState() == BRDetailData.STATE_WALKING)) {
				totolStep += item.getSteps();
				totalTime += item.getDuration();
				totalMeter += item.getDistance();
			}
		}
		
		// Truncating halving means a lone one-half-minute segment gives sportTime 0, and then no
		// calories or speed are computed.
		int sportTime = totalTime / 2; /*minute*/
		if (sportTime != 0) {
			int weight = MainApplication.getInstance().weight;
			// Metres per minute, passed with the minutes and the application's weight value.
			double velocity = totalMeter / sportTime;
			totalCalories = (int)SportDataTransferUtil.calculateCalorie(velocity,
					sportTime, weight);
		}
		
		if (sportTime != 0) {
			// Metres per minute times 60, divided by 1000, gives km/h. Example: 3000 m in 30
			// minutes gives 6.0.
			aveSpeed = 60 * totalMeter / 1000 / sportTime;
		}
		
		
		double totalKilo = totalMeter / 1000;
		
		setDistanceCount(totalKilo);
		setStepCount(totolStep);
		setSportTime(sportTime);
		setCalorieCount(totalCalories);
		setAverageSpeed(aveSpeed);
		// maxCalories gets the same value as caloriesCount.
		setMaxCalories(totalCalories);
		
	}
	
	/**
	 * Totals the hourly sportDatas instead of detail segments, treating activeTime as
	 * half-minutes. It estimates calories at 0.038 per step, so 10000 steps give 380. Unlike the
	 * list version, it always overwrites the fields, even with zeros.
	 */
	@Deprecated
	public void calSportData() {
		int totolStep = 0;
		int totalTime = 0;
		int totalCalories = 0;
		double totalMeter = 0;/*meter*/
		double aveSpeed = 0;
		
		for (BRSportData data : sportDatas) {
			totolStep += data.getStepCount();
			totalTime += data.getActiveTime();
			totalMeter += data.getDistance();
		}
		
		int sportTime = totalTime / 2; /*minute*/
		totalCalories = (int)(totolStep * 0.038);
		if (sportTime != 0) {
			aveSpeed = 60 * totalMeter / 1000 / sportTime;
		}
		
		
		double totalKilo = totalMeter / 1000;
		
		setDistanceCount(totalKilo);
		setStepCount(totolStep);
		setSportTime(sportTime);
		setCalorieCount(totalCalories);
		setAverageSpeed(aveSpeed);
		setMaxCalories(totalCalories);
	}
	
	public List<Stick> getSleepStickList() {
		List<Stick> stickList = new ArrayList<Stick>();
		
		BRTimestamp goBed = this.goBedTime;
		BRTimestamp wakeUp = this.wakeUpTime;
		if (goBed == null || wakeUp == null) {
			return stickList;
		}
		
		BRTimestamp works = new BRTimestamp(goBed);
		// The step is onBedTimeCount*2/150 half-minutes plus 1, so it is never zero and 150 steps
		// reach wake-up. Example: 480 minutes on bed gives 960/150 = 6, plus 1 = 7 half-minutes
		// per step.
		int increaseMinutes = this.onBedTimeCount * 2 / 150;
		increaseMinutes += 1;
		
		if (sleepDetailData == null || sleepDetailData.size() <= 0) {
			return stickList;
		}
		
		// works advances before formatting, so each Stick is labelled with the end of its step.
		// Once works reaches wake-up, later iterations add nothing.
		for (int i = 0; i < 150; i++) {
			if (works.before(wakeUp)) {
				works.increase(increaseMinutes);
				String time = formatTimeTextByMinute(works.getMinutes());
				int state = getStatus(works, increaseMinutes, sleepDetailData);
				
				double value = 0;
				// -1, meaning no sleep overlap, leaves value 0. States above 2 lose 3 and then
				// gain 1, so 3, 4 and 5 give values 800, 1600 and 2400.
				if (state >= 0) {
					if (state > 2) {
						state -= 3;
					}
					state += 1;
					value = (double)state * 800;
				}
				
				Stick stick = new Stick(value, 0, time);
				stickList.add(stick);
			}
		}
		
		return stickList;
		
	}
	
	
	 /**
	  * Minutes into the day as zero-padded HH:mm; 75 gives "01:15".
	  */
	 private static String formatTimeTextByMinute(int time) {
			if (time == 0) {
				return "00:00";
			}
			StringBuilder sb = new StringBuilder();
			int hour = time / 60;
			int minute = time % 60;
			
			if (hour < 10) {
				sb.append("0");
			}
			sb.append(hour);
			sb.append(":");
			if (minute < 10) {
				sb.append("0");
			}
			sb.append(minute);
			return sb.toString();
	 }
	 
	 /**
	  * Returns the lowest state among sleep segments overlapping [time, end], or -1 when none
	  * overlaps. Starting at 5 and breaking on 0 stops the scan once nothing lower is possible.
	  */
	 private int getStatus(BRTimestamp time, int intervalMinute, List<BRDetailData> datas) {
		 int status = 5;
		 boolean hasSleep = false;
		 BRTimestamp end = time.add(intervalMinute);
		 for (BRDetailData item : datas) {
			 if (!item.isSleep()) {
				 continue;
			 }
			 BRTimestamp timeStart = new BRTimestamp(item.getDayIndex(), item.getBegin());
			 BRTimestamp timeEnd = new BRTimestamp(item.getDayIndex(), item.getBegin() + item.getDuration());
			 // the sleep item overlaps the interval [time, end]
			 if ((timeStart.before(time) && time.before(timeEnd)) ||
					 (time.before(timeStart) && timeEnd.before(end)) ||
					 timeStart.before(end) && end.before(timeEnd)) {
				 hasSleep = true;
				 
				 if (item.getState() < status) {
					 status = item.getState();
					 if (status == 0) {
						 break;
					 }
				 }
			 }
			 
			 // This early exit relies on datas being ordered by start time.
			 if (end.before(timeStart)) {
				 // remaining items start after this interval
				 break;
			 } 
		 }
		 if (hasSleep == false) {
			 status = -1;
		 }
		 return status;
	 }
	 
	public double getDistanceCount() {
		return distanceCount;
	}
	public void setDistanceCount(double distanceCount) {
		this.distanceCount = distanceCount;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
	public int getLightSleepTime() {
		return lightSleepTime;
	}
	public void setLightSleepTime(int lightSleepTime) {
		this.lightSleepTime = lightSleepTime;
	}
	public int getDeepSleepTime() {
		return deepSleepTime;
	}
	public void setDeepSleepTime(int deepSleepTime) {
		this.deepSleepTime = deepSleepTime;
	}
	
	public BRTimestamp getGoBedTime() {
		return goBedTime;
	}
	
	public void setGoBedTime(BRTimestamp goBedTime) {
		this.goBedTime = goBedTime;
	}
	
	public BRTimestamp getWakeUpTime() {
		return wakeUpTime;
	}
	
	public void setWakeUpTime(BRTimestamp wakeUpTime) {
		this.wakeUpTime = wakeUpTime;
	}
	
	public int getSleepTimeCount() {
		return sleepTimeCount;
	}
	public void setSleepTimeCount(int sleepTimeCount) {
		this.sleepTimeCount = sleepTimeCount;
	}
	public int getActiveSleepTime() {
		return activeSleepTime;
	}
	public void setActiveSleepTime(int activeSleepTime) {
		this.activeSleepTime = activeSleepTime;
	}
	public int getStepCount() {
		return stepCount;
	}
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}
	public int getSportTime() {
		return sportTime;
	}
	public void setSportTime(int sportTime) {
		this.sportTime = sportTime;
	}
	public int getCalorieCount() {
		return caloriesCount;
	}
	public void setCalorieCount(int calorieCount) {
		this.caloriesCount = calorieCount;
	}
	public double getAverageSpeed() {
		return averageSpeed;
	}
	public void setAverageSpeed(double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}
	public int getMaxCalories() {
		return maxCalories;
	}
	public void setMaxCalories(int maxCalories) {
		this.maxCalories = maxCalories;
	}
	public List<BRSportData> getSportDatas() {
		return sportDatas;
	}
	public void setSportDatas(List<BRSportData> sportDatas) {
		this.sportDatas = sportDatas;
	}
	public int getOnBedTimeCount() {
		return onBedTimeCount;
	}
	public void setOnBedTimeCount(int onBedTimeCount) {
		this.onBedTimeCount = onBedTimeCount;
	}
}
