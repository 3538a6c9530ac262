/*
 * Holds public step-counting settings; reset restores the initializer values: threshold 14, with
 * current and offset 0.
 */
package com.belrevex.magic.core;

/** 运动处理统一配置 */
public class SportConfig {

	public int current=0;

	public int threshold=14;
	
    public int offset=0;
	
	/** 重置计步配置 */
	public void reset() {
		current=0;
		threshold=14;
		offset=0;
	}
	
	public int getThreshold() {
		return threshold;
	}
}
