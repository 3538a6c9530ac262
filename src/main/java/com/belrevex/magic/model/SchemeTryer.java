package com.belrevex.magic.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The schemes of the communication-mode test and the choice among them.
 */
public class SchemeTryer {

	/** probes sent with each scheme */
	public static final int PROBES = 2;

	/**
	 * Every combination of the five two-valued knobs, 32 in all, the app's defaults (phase wave,
	 * microphone, parse mode 0, normal polarity, stream track) first.
	 */
	public static List<Scheme> generateScheme() {
		List<Scheme> schemes = new ArrayList<Scheme>();
		for (int i = 0; i < 32; i++) {
			Scheme scheme = new Scheme();
			scheme.commType = (i >> 4) & 1;
			scheme.recordType = (i >> 3) & 1;
			scheme.algoType = (i >> 2) & 1;
			scheme.waveType = (i >> 1) & 1;
			scheme.trackMode = 1 - (i & 1);
			scheme.totalCount = PROBES;
			schemes.add(scheme);
		}
		return schemes;
	}

	/**
	 * The scheme with the most probes through (the earlier one on a tie), or null when none got
	 * any through.
	 */
	public static Scheme getBestScheme(List<Scheme> schemes) {
		Scheme best = null;
		for (Scheme scheme : schemes) {
			if (scheme.successCount > 0 && (best == null || scheme.successCount > best.successCount)) {
				best = scheme;
			}
		}
		return best;
	}
}
