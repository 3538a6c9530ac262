/*
 * Converts raw sport records into per-hour totals. Each record of state 1 or 2 covers begin to
 * begin + duration on one day, in units where 120 make one slot and a day has 24 slots. Its steps
 * and distance are split across the slots it overlaps, in proportion to the length of each
 * overlap. Records are read in list order, and a slot is emitted each time the day or slot
 * changes, so records in the same slot add up; slots whose step total is not positive are dropped.
 */
package com.belrevex.magic.mediator;

import com.belrevex.lepao.community.ByteConverter;
import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.model.braceletdata.BRSportData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

	public class SportDataConverter
	{
		/**
		 * Synchronized on the class; the input first goes through ByteConverter.convert, whose
		 * result replaces the list.
		 */
		public static final synchronized List<BRSportData> toBraceletSportData(
				List<LPSportData> lpSportDatas)
		{
			lpSportDatas = ByteConverter.convert(lpSportDatas);
			List<BRSportData> braceletSportDatas = new ArrayList<BRSportData>();

			/*
			 * 按小时切分的过程
			 */
			Iterator<LPSportData> it = lpSportDatas.iterator();
			// -1 marks that no slot is open yet, so the first record flushes nothing.
			int dayIndex = -1, hourIndex = -1;
			int steps = 0, distance = 0, index = 0;
			while (it.hasNext())
			{
				LPSportData lpSportData = it.next();
				int duration = lpSportData.duration;
				// 只处理状态为1或2的数据
				if (lpSportData.state == 1
						|| lpSportData.state == 2)
				{
					// A new day or slot flushes the running totals; records must be sorted by day
					// and begin for the same slot to merge, because an earlier slot is never
					// revisited.
					if (lpSportData.dayIndex != dayIndex
							|| lpSportData.begin / 120 != hourIndex)
					{
						if (dayIndex != -1 && hourIndex != -1 && steps > 0)
						{
							braceletSportDatas.add(new BRSportData(dayIndex,
									hourIndex, index, steps, distance));
						}
						dayIndex = lpSportData.dayIndex;
						hourIndex = lpSportData.begin / 120; // 向下取整
						steps = 0;
						distance = 0;
						index = 0;
					}

					// Example: begin 230 and duration 100 give hourIndex 1 and endHourIndex 2, so
					// the loop emits slot 1 with overlap 10 and moves to slot 2 with overlap 90.
					int endHourIndex = (lpSportData.begin + duration) / 120; // 向下取整

					int currentDayIndex = lpSportData.dayIndex;
					int currentHourIndex = hourIndex;

					steps += stepsInSlot(lpSportData, currentDayIndex,
							currentHourIndex);
					distance += distanceInSlot(lpSportData, currentDayIndex,
							currentHourIndex);
					index += overlapInSlot(lpSportData, currentDayIndex,
							currentHourIndex);

					while (hourIndex < endHourIndex)
					{
						if (steps > 0)
						{
							braceletSportDatas.add(new BRSportData(
									currentDayIndex, currentHourIndex, index,
									steps, distance));
						}

						currentHourIndex = hourIndex + 1;
						currentDayIndex = dayIndex;
						// Crossing midnight turns slot 24 into slot 0 of the next day, and
						// endHourIndex is lowered by 24 to stay comparable.
						if (currentHourIndex >= 24)
						{
							currentHourIndex -= 24;
							currentDayIndex++;
							endHourIndex -= 24;
						}

						steps = stepsInSlot(lpSportData, currentDayIndex,
								currentHourIndex);
						distance = distanceInSlot(lpSportData, currentDayIndex,
								currentHourIndex);
						index = overlapInSlot(lpSportData, currentDayIndex,
								currentHourIndex);
						hourIndex = currentHourIndex;
						dayIndex = currentDayIndex;
					}
				}
			}
			// The last open slot is emitted here, since inside the loop only a change of slot
			// flushes it.
			if (steps > 0)
			{
				braceletSportDatas.add(new BRSportData(dayIndex, hourIndex,
						index, steps, distance));
			}

			return braceletSportDatas;
		}

		private final static int stepsInSlot(LPSportData lpSportData,
				int dayIndex, int hourIndex)
		{
			int duration = lpSportData.duration;
			// Positions are absolute: day * 24 * 120 + offset. The test is inclusive, so a
			// touching record counts with zero overlap; with duration 0 it adds all of its steps.
			// Integer division truncates: 100 steps over 100 units with overlap 10 gives 10.
			int slotStart = (dayIndex * 24 + hourIndex) * 120;
			int slotEnd = slotStart + 120;
			int dataStart = lpSportData.dayIndex * 24 * 120 + lpSportData.begin;
			int dataEnd = dataStart + duration;

			if (!(slotEnd < dataStart || slotStart > dataEnd))
			{
				int overlapStart = slotStart < dataStart ? dataStart
						: slotStart;
				int overlapEnd = slotEnd > dataEnd ? dataEnd : slotEnd;

				return (duration == 0 ? lpSportData.steps
						: (overlapEnd - overlapStart) * lpSportData.steps
								/ duration);
			}
			else
				return 0;
		}

		/**
		 * Same overlap rule and truncation as stepsInSlot, applied to distance.
		 */
		private final static int distanceInSlot(LPSportData lpSportData,
				int dayIndex, int hourIndex)
		{
			int duration = lpSportData.duration;
			int slotStart = (dayIndex * 24 + hourIndex) * 120;
			int slotEnd = slotStart + 120;
			int dataStart = lpSportData.dayIndex * 24 * 120 + lpSportData.begin;
			int dataEnd = dataStart + duration;

			if (!(slotEnd < dataStart || slotStart > dataEnd))
			{
				int overlapStart = slotStart < dataStart ? dataStart
						: slotStart;
				int overlapEnd = slotEnd > dataEnd ? dataEnd : slotEnd;

				return (duration == 0 ? lpSportData.distance
						: (overlapEnd - overlapStart)
								* lpSportData.distance / duration);
			}
			else
				return 0;
		}

		/**
		 * Returns the overlap length in slot units, from 0 to 120; the caller adds it up as the
		 * output's index.
		 */
		private static int overlapInSlot(LPSportData lpSportData,
				int dayIndex, int hourIndex)
		{
			int slotStart = (dayIndex * 24 + hourIndex) * 120;
			int slotEnd = slotStart + 120;
			int dataStart = lpSportData.dayIndex * 24 * 120 + lpSportData.begin;
			int dataEnd = dataStart + lpSportData.duration;

			if (!(slotEnd < dataStart || slotStart > dataEnd))
			{
				int overlapStart = slotStart < dataStart ? dataStart
						: slotStart;
				int overlapEnd = slotEnd > dataEnd ? dataEnd : slotEnd;
				return overlapEnd - overlapStart;
			}
			else
				return 0;
		}
	}
