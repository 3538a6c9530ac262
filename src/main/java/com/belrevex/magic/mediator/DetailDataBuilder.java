/*
 * Builds the detail records for one day. It loads raw sport data for that day and its neighbours,
 * converts it, and parses it natively using the auto-mode preference as 1 or 0. It then trims the
 * list so that every remaining record belongs to dayIndex and ends at or before 2880.
 */
package com.belrevex.magic.mediator;

import com.belrevex.lepao.community.NativeParse;
import com.belrevex.lepao.community.ByteConverter;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.dao.BraceletOriginalDataDao;
import com.belrevex.magic.core.PreferenceHelper;
import com.belrevex.magic.model.braceletdata.BRDetailData;

import java.util.ArrayList;
import java.util.List;

public class DetailDataBuilder {
	public List<BRDetailData> getDetailData(int dayIndex, int dayLong) {
		BraceletOriginalDataDao dao = BraceletOriginalDataDao.getInstance();
		// 原始数据
		ArrayList<LPSportData> list = (ArrayList<LPSportData>) dao
				.getDayDataWithNeighbors(dayIndex, dayLong);

		// 是否开启智能模型 0 不开启 1 开启
		boolean moveMode = PreferenceHelper.getBoolean(
				"autoModeStatus", true);
		int mode = (moveMode ? 1 : 0);

		// 原始数据转化
		ArrayList<LPSportData> temp = ByteConverter.convert(list);

		// 解析详细数据
		ArrayList<BRDetailData> details = new ArrayList<BRDetailData>();
		NativeParse.parseDetail(temp, mode, details);

		// 取当前天数据
		if (details != null && details.size() > 0) {
			BRDetailData data = details.get(0);
			while (data.getDayIndex() != dayIndex) {
				// An earlier record that runs past 2880 is kept and moved onto this day, e.g.
				// begin 2800 with duration 200 ends at 3000, so it restarts at 0 and the loop
				// stops.
				if (data.getBegin() + data.getDuration() > 2880
						&& data.getDayIndex() < dayIndex) {
					data.setBegin(0);
					if (details.size() > 2) {
						data.setDuration(details.get(1).getBegin());
					}
					data.setDayIndex(dayIndex);
					break;
				}
				details.remove(0);
				if (details.size() <= 0) {
					break;
				}
				data = details.get(0);
			}
		}
		if (details != null && details.size() > 0) {
			BRDetailData data = details.get(details.size() - 1);
			// A trailing record that begins past 2880, or belongs to a later day, is removed; one
			// that only overruns is cut, e.g. begin 2800 with duration 200 becomes duration 80.
			while (data.getBegin() + data.getDuration() > 2880
					|| data.getDayIndex() > dayIndex) {
				if (data.getBegin() > 2880 || data.getDayIndex() > dayIndex) {
					details.remove(details.size() - 1);
					if (details.size() <= 0) {
						break;
					}
					data = details.get(details.size() - 1);
				} else {
					data.setDuration(2880 - data.getBegin());
					break;
				}
			}
		}
		return details;
	}
}
