package com.belrevex.magic.view.personalTraining;

/**
 * 时间选择回调
 * 
 * 
 */
public interface TimeSelectListener {
	/**
	 * 
	 * @param time
	 *            选择的时间,格式为 时:分,如：14:00
	 */
	void onTimeSelected(String time);
}
