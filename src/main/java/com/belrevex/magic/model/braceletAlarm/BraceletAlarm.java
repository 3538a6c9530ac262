/*
 * Serializable alarm record with an id, an alert time, a status and a cycle bitmask that holds one
 * bit per weekday. The two helpers read the cycle bits. calSelectedDays turns the low seven bits
 * into one boolean per day. getCycleInString writes the low eight bits, highest first, joined by
 * underscores.
 */
package com.belrevex.magic.model.braceletAlarm;

import java.io.Serializable;

public class BraceletAlarm implements Serializable {
	private static final long serialVersionUID = 1L;

	private int alarmId;
	@Deprecated
	private long createTime;
	private int alertTime;
	/**
	 * alert cycle <br>
	 * each day a bit
	 */
	private int cycle;
	private int status;
	
	public int getAlarmId() {
		return alarmId;
	}
	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public int getAlertTime() {
		return alertTime;
	}
	public void setAlertTime(int alertTime) {
		this.alertTime = alertTime;
	}
	public int getCycle() {
		return cycle;
	}
	public void setCycle(int cycle) {
		this.cycle = cycle;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/**
	 * Bit i of cycle, lowest first, sets ldays[i]. The loop stops once the remaining bits are
	 * zero, so later days stay false. Example: cycle 5 (binary 101) marks days 0 and 2.
	 */
	public boolean[] calSelectedDays() {
		int ltemp = getCycle();
		boolean[] ldays = new boolean[7];
		for (int i = 0; ltemp != 0 && i < 7; i++) {
			ldays[i] = (ltemp & 1) == 1;
			ltemp = ltemp >> 1;
		}
		return ldays;
	}
	
	/**
	 * Example: cycle 5 gives "0_0_0_0_0_1_0_1". Bits above the eighth are ignored.
	 */
	public String getCycleInString() {
		int ltemp = getCycle();
		int[] lnums = new int[8];
		for (int i = 0; i < 8; i++) {
			lnums[i] = ltemp & 1;
			ltemp >>= 1;
		}
		
		StringBuilder sb = new StringBuilder(15);
		for (int i = lnums.length - 1; i >= 0; i--) {
			sb.append(String.valueOf(lnums[i]));
			if (i != 0) {
				sb.append("_");
			}
		}
		return sb.toString();
	}
}
