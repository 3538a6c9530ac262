/*
 * Holds a mutable range of list indices, with start and end both inclusive, and whether the run is
 * sleep. splitSegments builds these ranges.
 */
package com.belrevex.magic.view.detail;

public class Segment {

	private int start;
	
	private int end;
	
	private boolean sleep;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public boolean isSleep() {
		return sleep;
	}

	public void setSleep(boolean sleep) {
		this.sleep = sleep;
	}
	
}
