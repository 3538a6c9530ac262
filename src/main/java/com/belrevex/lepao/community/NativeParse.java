package com.belrevex.lepao.community;

import com.belrevex.lepao.community.entity.LPSportData;
import com.belrevex.magic.model.braceletdata.BRDetailData;

import java.util.ArrayList;

public class NativeParse {
	static {
		// The native library must load before any native method below is called, or the call
		// throws UnsatisfiedLinkError.
		System.loadLibrary("hello-jni");
	}
	/**
	 * parse decodes len recorded samples into out; AudioChannel passes parseMode as the last
	 * argument and treats the return value as the decoded length.
	 */
	public static native int parse(short []sample, int len, byte []out, int size);
	public static native int parseDetail(ArrayList<LPSportData> lepaoSportDetailResponseData, int count, ArrayList<BRDetailData> result);
	public static native int getMagicPos( short []sample, int count, int offset, int mask, int xor_result);
	public static native int getSleep( ArrayList<BRDetailData> lastDay, ArrayList<BRDetailData> today, ArrayList<BRDetailData> result );
}
