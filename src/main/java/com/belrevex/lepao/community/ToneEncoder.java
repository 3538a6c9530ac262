package com.belrevex.lepao.community;

import android.util.Log;

public class ToneEncoder {

    private static byte[] preambleA;
    private static byte[] preambleB;
    private static byte[] bitOneWave;
    private static byte[] bitZeroWave;
    private static byte[] headerShort;
    private static byte[] headerLong;
    private static byte[] silence;

    static {
        // Six cycles of 5 low and 6 high, then one 22/22 cycle: 66 + 44 = 110 samples. preambleA
        // and preambleB are built only here.
        preambleA = new byte[6 * 5 + 6 * 6 + 22 * 1 + 22 * 1];
        // Three 11/11 cycles plus one 22/22 cycle: 66 + 44 = 110 samples.
        preambleB = new byte[3 * 11 + 3 * 11 + 22 * 1 + 22 * 1];

        int index = 0;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                preambleA[index++] = -2;
            }
            for (int j = 0; j < 6; j++) {
                preambleA[index++] = 2;
            }
        }

        for (int i = 0; i < 1; i++) {
            for (int j = 0; j < 22; j++) {
                preambleA[index++] = -2;
            }
            for (int j = 0; j < 22; j++) {
                preambleA[index++] = 2;
            }
        }

        index = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 11; j++) {
                preambleB[index++] = -2;
            }
            for (int j = 0; j < 11; j++) {
                preambleB[index++] = 2;
            }
        }

        for (int i = 0; i < 1; i++) {
            for (int j = 0; j < 22; j++) {
                preambleB[index++] = -2;
            }
            for (int j = 0; j < 22; j++) {
                preambleB[index++] = 2;
            }
        }

        // A one is six 11-sample sine periods plus one 44-sample period, 110 samples; a zero is
        // three 22-sample periods plus 44, also 110, so each bit has the same length.
        bitOneWave = new byte[6 * 11 + 1 * 44];
        bitZeroWave = new byte[3 * 22 + 1 * 44];

        int curIndex = 0;
        byte[] singleWave = sineWave(11);
        for (int i = 0; i < 6; i++) {
            System.arraycopy(singleWave, 0, bitOneWave, curIndex, singleWave.length);
            curIndex += singleWave.length;
        }
        singleWave = sineWave(44);
        for (int i = 0; i < 1; i++) {
            System.arraycopy(singleWave, 0, bitOneWave, curIndex, singleWave.length);
            curIndex += singleWave.length;
        }

        curIndex = 0;
        singleWave = sineWave(22);
        for (int i = 0; i < 3; i++) {
            System.arraycopy(singleWave, 0, bitZeroWave, curIndex, singleWave.length);
            curIndex += singleWave.length;
        }
        singleWave = sineWave(44);
        for (int i = 0; i < 1; i++) {
            System.arraycopy(singleWave, 0, bitZeroWave, curIndex, singleWave.length);
            curIndex += singleWave.length;
        }

        // 26 cycles of 84 samples = 2184; headerLong is 94 cycles = 7896.
        headerShort = new byte[26 * 84];
        index = 0;
        for (int i = 0; i < 26; i++) {
            for (int j = 0; j < 42; j++) {
                headerShort[index++] = -2;
            }
            for (int j = 0; j < 42; j++) {
                headerShort[index++] = 2;
            }
        }

        headerLong = new byte[94 * 84];
        index = 0;
        for (int i = 0; i < 94; i++) {
            for (int j = 0; j < 42; j++) {
                headerLong[index++] = -2;
            }
            for (int j = 0; j < 42; j++) {
                headerLong[index++] = 2;
            }
        }

        // 6615 samples of 127; silence is filled here only.
        silence = new byte[6615];
        for (int i = 0; i < silence.length; i++) {
            silence[i] = 127;
        }
    }

    private static byte[] sineWave(int waveSize) {
        byte[] wave = new byte[waveSize];
        for (int i = 1; i <= waveSize; i++) {
            // Offset so the midpoint is 127; values above 127 are wrapped to the signed byte
            // range, matching an unsigned 8-bit sample in a signed byte.
            int sample = (int) (Math.sin(2 * Math.PI / waveSize * i) * 127 + 127);
            if (sample > 127) {
                sample -= 256;
            }
            wave[i - 1] = (byte) sample;
        }
        return wave;
    }

    /**
     * Header choice depends on fallbackMode; outputWave needs header length +
     * commandData.length*8*110 samples, e.g. 4 bytes with the short header give 5704.
     */
    public static int encodeToneCommand(byte[] commandData, byte[] outputWave) {
        int curIndex = 0;

        byte[] header = ProtocolConfig.fallbackMode == 0 ? headerShort : headerLong;
        System.arraycopy(header, 0, outputWave, curIndex, header.length);
        curIndex += header.length;

        byte[] bitOne = bitOneWave;
        byte[] bitZero = bitZeroWave;

        int curByte, curBit;
        for (int i = 0; i < commandData.length; i++) {
            for (int j = 7; j >= 0; j--) {
                curByte = commandData[i];
                curBit = curByte >> j & 1;
                byte[] symbol = curBit == 0 ? bitZero : bitOne;
                System.arraycopy(symbol, 0, outputWave, curIndex, symbol.length);
                curIndex += symbol.length;
            }
        }

        Log.d("KILL", "2generate cmd len = " + curIndex);
        return curIndex;
    }
}
