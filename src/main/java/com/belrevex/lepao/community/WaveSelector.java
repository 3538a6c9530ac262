/*
 * Tunes the audio link after each send: a success adds 1 to the score of the current wave and of
 * the current transmit mode, and a failure subtracts 1. On a failure, unless switching is locked
 * or adaptiveSelection is off, the better-scoring wave and mode are written to ProtocolConfig.
 */
package com.belrevex.lepao.community;

import android.util.Log;

public class WaveSelector {

	public static long sentOnWave0 =0;
	public static long sentOnWave1 = 0;
	public static long sentInMode0 = 0;
	public static long sentInMode1 = 0;
	/**
	 * When both scores are at or below zero, pickIndex steps the counter and takes the weight
	 * found there, so the wave choices run 1, 0, 1, 0 and the mode choices run 1, 0, 0, 1, 1, 0,
	 * 0, 1.
	 */
	public static int[] waveCounter = new int[1];
	public static int waveWeights[] = {0, 1};
	public static int[] modeCounter = new int[1];
	public static int modeWeights[] = {1, 1, 0, 0};

	public static int failStreak = 0;
	public static int retryCountdown = 0;

	public static void onSendResult(boolean success) {
		int delta;
		if(success) {
			delta = 1;
		}else{
			delta = -1;
		}

		if (ProtocolConfig.selectedWave == 0) {
			sentOnWave0 += delta;
		} else if (ProtocolConfig.selectedWave == 1) {
			sentOnWave1 += delta;
		}
        if (ProtocolConfig.transmitMode == ProtocolConfig.STREAM_TRANSMIT ) {
            sentInMode1 += delta;
        } else if (ProtocolConfig.transmitMode == ProtocolConfig.STATIC_TRANSMIT) {
            sentInMode0 += delta;
        }

		// While locked, failures are still counted; the eighth counted failure lifts the lock, and
		// that same failure may already switch.
		if (ProtocolConfig.waveSwitchLocked == true) {
			if (!success) {
				failStreak++;
			}
			if (failStreak > 7) {
				ProtocolConfig.waveSwitchLocked = false;
			}
		}

		if(false == success && ProtocolConfig.waveSwitchLocked == false){
			//预设为自适应模式
			if (ProtocolConfig.adaptiveSelection) {
				int waveIndex = pickIndex(sentOnWave0, sentOnWave1, waveCounter, waveWeights);
				ProtocolConfig.selectedWave = waveIndex == 0 ? 0 : 1;
				int modeIndex = pickIndex(sentInMode0, sentInMode1, modeCounter, modeWeights);
                ProtocolConfig.transmitMode =  (modeIndex == 0 ? 0 : 1 );
			}
        }
		Log.e("KILL", "send " + success  + " Choose wave " + ProtocolConfig.selectedWave
				+ " mode " + ProtocolConfig.transmitMode);
	}

	private static int pickIndex(long score0, long score1, int[] counter, int[] weights) {
		int foundIndex = 0;
		if (score0 <= 0 && score1 <= 0) {
			counter[0]++;
			if (counter[0] >= weights.length) {
				counter[0] = 0;
			}
			foundIndex = weights[counter[0]];
		} else {
			// A tie goes to index 0.
			foundIndex =  (score0 >= score1) ? 0 : 1;
		}
		return foundIndex;
	}
}
