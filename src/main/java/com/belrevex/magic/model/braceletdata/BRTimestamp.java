/*
 * Point in time as a day number plus a half-minute offset within that day, with 2880 offsets per
 * day, used to compare, subtract and step sleep times.
 */
package com.belrevex.magic.model.braceletdata;

public class BRTimestamp {
	
	/*Timestamp, one for half a minute*/
	private int time;
	/*  in days*/
	private int date;
		
	
	public BRTimestamp(int date, int time) {
		super();
		this.time = time;
		this.date = date;
	}

	public BRTimestamp(BRTimestamp time) {
		this(time.getDate(), time.getTime());
	}
	
	public int getTime() {
		return time;
	}
	
	public void setTime(int time) {
		this.time = time;
	}
	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}
	
	

	@Override
	public String toString() {
		return "BRTimestamp [time=" + time + ", date=" + date + "]";
	}

	/**
	 * Strictly earlier: compares the date first, then the offset; equal timestamps are not before
	 * each other.
	 */
	public boolean before(BRTimestamp another) {
		boolean isBefore = true;
		if (this.date >= another.getDate()) {
			if (this.date > another.getDate()) {
				isBefore = false;
			} else if (this.time >= another.getTime()){
				isBefore = false;
			}
		}
		return isBefore;
	}
	
	public boolean isSameTime(BRTimestamp another) {
		return this.date == another.getDate() && this.time == another.getTime(); 
	}
	
	/**
	 * difference in half minutes
	 * @param another
	 * @return
	 */
	public int minus(BRTimestamp another) {
		// Example: day 5 time 100 minus day 4 time 2800 gives 2880 + 100 - 2800 = 180.
		int minus = (this.date - another.getDate()) * 2880 + (this.time - another.getTime());
		return minus;
	}
	
	/**
	 * time to increase
	 * @param dif half minutes
	 */
	public void increase(int dif) {
		int time = this.time + dif;
		int date = this.date;
		// Rolls over at most one day, and only when the sum exceeds 2880; a sum of exactly 2880
		// stays on the same date.
		if (time > 2880) {
			time = time % 2880;
			date += 1;
		}
		
		this.time = time;
		this.date = date;
	}
	
	/**
	 * Returns a shifted copy and leaves this unchanged. The amount goes straight to increase, so
	 * it counts half-minutes.
	 */
	public BRTimestamp add(int minute) {
		BRTimestamp add = new BRTimestamp(this);
		add.increase(minute);
		return add;
	}
	
	public int getMinutes() {
		// Truncates: offset 241 gives 120 minutes.
		return getTime() / 2;
	}
}
