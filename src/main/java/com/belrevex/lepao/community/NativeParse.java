package com.belrevex.lepao.community;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.model.braceletdata.BRDetailData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The bracelet-to-phone decoder and the day's analysis, in Java (the hello-jni library they once
 * lived in is not part of the project).
 *
 * Reply waveform, 16-bit samples at 44100 Hz: silence, then MAGIC_COUNT bytes of MAGIC, one byte
 * SOF, then the reply frame (byte 1 is its total length). Bytes go most significant bit first,
 * SAMPLES_PER_BIT samples a bit: a 1 is one period of REPLY_SYMBOL, a 0 the same period inverted.
 * A phone whose microphone path inverts the signal reads every bit flipped; parseMode 1 (passed
 * as xor_result / size) undoes that.
 */
public class NativeParse {

	public static final int SAMPLES_PER_BIT = 11;
	public static final int SAMPLES_PER_BYTE = SAMPLES_PER_BIT * 8;
	public static final int MAGIC = 0x5A;
	public static final int MAGIC_COUNT = 4;
	public static final int SOF = 0xC3;
	public static final int REPLY_AMPLITUDE = 12000;
	/** a bit counts only when the signal is at least this strong */
	public static final int MIN_AMPLITUDE = 2000;
	public static final short[] REPLY_SYMBOL = new short[SAMPLES_PER_BIT];
	private static long symbolAbsSum;

	static {
		for (int i = 0; i < SAMPLES_PER_BIT; i++) {
			REPLY_SYMBOL[i] = (short) Math.round(Math.sin(2 * Math.PI * (i + 0.5) / SAMPLES_PER_BIT) * REPLY_AMPLITUDE);
			symbolAbsSum += Math.abs(REPLY_SYMBOL[i]);
		}
	}

	/** half-minutes in a day */
	private static final int DAY = 2880;
	/** with mode 1, an idle stretch this long (half-minutes) that reaches into the night is sleep */
	private static final int AUTO_SLEEP_MIN = 120;
	private static final int NIGHT_END = 6 * 120;
	private static final int NIGHT_START = 22 * 120;
	/** a night's sleep is what lies between noon of the previous day and noon of the day */
	private static final int NOON = 12 * 120;
	/** sleep items further apart than this (half-minutes) belong to different sleeps */
	private static final int MAX_WAKE_GAP = 120;

	/**
	 * parse decodes len recorded samples into out; AudioChannel passes parseMode as the last
	 * argument and treats the return value as the decoded length.
	 */
	public static int parse(short[] sample, int len, byte[] out, int size) {
		int pos = getMagicPos(sample, len, 0, MAGIC, size);
		if (pos < 0) {
			return 0;
		}
		while (pos + SAMPLES_PER_BYTE <= len && decodeByte(sample, pos, size) == MAGIC) {
			pos += SAMPLES_PER_BYTE;
		}
		if (pos + SAMPLES_PER_BYTE > len || decodeByte(sample, pos, size) != SOF) {
			return 0;
		}
		pos += SAMPLES_PER_BYTE;
		int count = 0;
		int total = 2;
		while (count < total && count < out.length && pos + SAMPLES_PER_BYTE <= len) {
			int b = decodeByte(sample, pos, size);
			if (b < 0) {
				break;
			}
			out[count++] = (byte) b;
			if (count == 2) {
				total = Math.max(2, b);
			}
			pos += SAMPLES_PER_BYTE;
		}
		return count;
	}

	/**
	 * Joins the records (in the form ByteConverter.convert gives them) into the day's segments:
	 * consecutive records of the same state make one segment, split at midnight. With mode 1 an
	 * idle stretch of at least an hour that reaches into the night (22:00 to 6:00) becomes sleep,
	 * deep when not a step fell in it, light otherwise. Appends to result; returns the count added.
	 */
	public static int parseDetail(ArrayList<LPSportData> lepaoSportDetailResponseData, int count, ArrayList<BRDetailData> result) {
		int first = result.size();
		BRDetailData last = null;
		for (LPSportData d : lepaoSportDetailResponseData) {
			int recordStart = d.dayIndex * DAY + d.begin;
			int recordEnd = recordStart + d.duration;
			int start = recordStart;
			do {
				// the part of the record up to midnight, with its share of steps and distance
				int end = Math.min(recordEnd, (start / DAY + 1) * DAY);
				int steps = share(d.steps, d.duration, start - recordStart, end - recordStart);
				int distance = share(d.distance, d.duration, start - recordStart, end - recordStart);
				if (last != null && last.getEnd() == start && last.getDayIndex() == start / DAY
						&& last.isSleep() == d.isSleep && last.getState() == d.state) {
					last.setDuration(last.getDuration() + end - start);
					last.setSteps(last.getSteps() + steps);
					last.setDistance(last.getDistance() + distance);
				} else {
					last = new BRDetailData(start / DAY, d.isSleep, d.state, start % DAY, end - start, steps, distance);
					result.add(last);
				}
				start = end;
			} while (start < recordEnd);
		}
		if (count == 1) {
			markAutoSleep(result, first);
		}
		return result.size() - first;
	}

	/**
	 * The sample index in [offset, count) where a reply's first magic byte (mask) starts after
	 * silence, or -1.
	 */
	public static int getMagicPos(short[] sample, int count, int offset, int mask, int xor_result) {
		for (int p = Math.max(offset, SAMPLES_PER_BIT); p + SAMPLES_PER_BYTE <= count; p++) {
			if (decodeByte(sample, p, xor_result) == mask && !hasSignal(sample, p - SAMPLES_PER_BIT)) {
				// the bits still read right a sample or two off; the true start is where they are
				// strongest
				int best = p;
				long bestLevel = level(sample, p);
				for (int q = p + 1; q < p + SAMPLES_PER_BIT && q + SAMPLES_PER_BYTE <= count; q++) {
					long l = level(sample, q);
					if (l > bestLevel && decodeByte(sample, q, xor_result) == mask) {
						best = q;
						bestLevel = l;
					}
				}
				return best;
			}
		}
		return -1;
	}

	/**
	 * The night's sleep from the sleep segments of the previous day and of the day: those from noon
	 * to noon, grouped where they lie at most an hour apart; the group with the most sleep is the
	 * night. Appends copies to result; returns the count added.
	 */
	public static int getSleep(ArrayList<BRDetailData> lastDay, ArrayList<BRDetailData> today, ArrayList<BRDetailData> result) {
		ArrayList<BRDetailData> night = new ArrayList<BRDetailData>();
		for (BRDetailData item : lastDay) {
			if (item.isSleep() && item.getBegin() >= NOON) {
				night.add(item);
			}
		}
		for (BRDetailData item : today) {
			if (item.isSleep() && item.getBegin() < NOON) {
				night.add(item);
			}
		}
		Collections.sort(night, new Comparator<BRDetailData>() {
			@Override
			public int compare(BRDetailData a, BRDetailData b) {
				return a.getStart() - b.getStart();
			}
		});
		int bestFrom = 0, bestTo = 0, bestSleep = 0;
		int from = 0;
		while (from < night.size()) {
			int to = from + 1;
			int sleep = night.get(from).getDuration();
			while (to < night.size() && night.get(to).getStart() - night.get(to - 1).getEnd() <= MAX_WAKE_GAP) {
				sleep += night.get(to).getDuration();
				to++;
			}
			if (sleep > bestSleep) {
				bestFrom = from;
				bestTo = to;
				bestSleep = sleep;
			}
			from = to;
		}
		for (int i = bestFrom; i < bestTo; i++) {
			BRDetailData item = night.get(i);
			result.add(new BRDetailData(item.getDayIndex(), true, item.getState(), item.getBegin(), item.getDuration(),
					item.getSteps(), item.getDistance()));
		}
		return bestTo - bestFrom;
	}

	private static long correlate(short[] sample, int pos) {
		long corr = 0;
		for (int i = 0; i < SAMPLES_PER_BIT; i++) {
			corr += (long) sample[pos + i] * REPLY_SYMBOL[i];
		}
		return corr;
	}

	private static boolean hasSignal(short[] sample, int pos) {
		return Math.abs(correlate(sample, pos)) >= MIN_AMPLITUDE * symbolAbsSum;
	}

	/**
	 * The byte whose 8 bits start at pos, or -1 when a bit is too weak to read.
	 */
	private static int decodeByte(short[] sample, int pos, int xor) {
		int value = 0;
		for (int bit = 0; bit < 8; bit++) {
			long corr = correlate(sample, pos + bit * SAMPLES_PER_BIT);
			if (Math.abs(corr) < MIN_AMPLITUDE * symbolAbsSum) {
				return -1;
			}
			value = (value << 1) | ((corr > 0) ^ (xor != 0) ? 1 : 0);
		}
		return value;
	}

	private static long level(short[] sample, int pos) {
		long sum = 0;
		for (int bit = 0; bit < 8; bit++) {
			sum += Math.abs(correlate(sample, pos + bit * SAMPLES_PER_BIT));
		}
		return sum;
	}

	/**
	 * The part of total that falls between from and to of duration.
	 */
	private static int share(int total, int duration, int from, int to) {
		if (duration == 0) {
			return total;
		}
		return (int) ((long) total * to / duration - (long) total * from / duration);
	}

	private static void markAutoSleep(ArrayList<BRDetailData> items, int first) {
		int i = first;
		while (i < items.size()) {
			if (items.get(i).isSleep() || items.get(i).getState() != BRDetailData.STATE_IDLE) {
				i++;
				continue;
			}
			// a stretch of idle segments that follow each other without a gap
			int j = i + 1;
			while (j < items.size() && !items.get(j).isSleep() && items.get(j).getState() == BRDetailData.STATE_IDLE
					&& items.get(j).getStart() == items.get(j - 1).getEnd()) {
				j++;
			}
			int start = items.get(i).getStart();
			int end = items.get(j - 1).getEnd();
			if (end - start >= AUTO_SLEEP_MIN && reachesNight(start, end)) {
				for (int k = i; k < j; k++) {
					BRDetailData item = items.get(k);
					item.setSleep(true);
					item.setState(item.getSteps() == 0 ? BRDetailData.STATE_SLEEP_DEEP : BRDetailData.STATE_SLEEP_LIGHT);
				}
			}
			i = j;
		}
	}

	private static boolean reachesNight(int start, int end) {
		for (int day = start / DAY - 1; day <= end / DAY; day++) {
			int nightStart = day * DAY + NIGHT_START;
			int nightEnd = (day + 1) * DAY + NIGHT_END;
			if (start < nightEnd && end > nightStart) {
				return true;
			}
		}
		return false;
	}

}
