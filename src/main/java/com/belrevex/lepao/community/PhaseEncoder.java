package com.belrevex.lepao.community;

import android.util.Log;

public class PhaseEncoder {

    /**
     * 31 pairs of 35 samples at -2 and 2, then 88 samples of 127: 31*70+88 = 2258.
     */
    private static byte[] preamble = new byte[35 * 31 * 2 + 88]; // 2258
    private static byte[][][] bitSymbols; // [band][bit]
    private static byte[][] headerSymbols; // [band]
    private static byte[][] footerSymbols; // [band]

    static {

        int index = 0;

        // preamble
        for (int i = 0; i < 31; i++) {
            for (int j = 0; j < 35; j++) {
                preamble[index++] = -2;
            }
            for (int j = 0; j < 35; j++) {
                preamble[index++] = 2;
            }
        }
        for (int i = 0; i < 88; i++) {
            preamble[index++] = 127;
        }

        // bit0/1 & header & end
        bitSymbols = new byte[2][2][]; // [band][bit]

        bitSymbols[0][0] = new byte[] {
                                       -107, -58, -11, -1, -31, -91, 92, 32, 2, 12, 59, -107, -58,
                                       -11, -1, -31, -91, 92, 32, 2, 12, 59,
        };
        bitSymbols[0][1] = new byte[] {
                                       -107, -91, -58, -31, -11, -1, -1, -11, -31, -58, -91, 92,
                                       80, 59, 32, 12, 2, 2, 12, 32, 59, 92,
        };
        bitSymbols[1][0] = new byte[] {
                                       107, 58, 11, 1, 31, 91, -92, -32, -2, -12, -59, 107, 58, 11,
                                       1, 31, 91, -92, -32, -2, -12, -59,
        };
        bitSymbols[1][1] = new byte[] {
                                       107, 91, 58, 31, 11, 1, 1, 11, 31, 58, 91, -92, -80, -59,
                                       -32, -12, -2, -2, -12, -32, -59, -92,
        };

        // With 22-sample symbols the header is 5 samples, the tail of the bit-1 symbol, and the
        // footer 11 samples, its head.
        headerSymbols = new byte[2][bitSymbols[0][0].length / 4];
        footerSymbols = new byte[2][bitSymbols[0][0].length / 2];

        int startPos = bitSymbols[0][0].length - headerSymbols[0].length;
        for (int i = 0; i < headerSymbols[0].length; i++) {
            headerSymbols[0][i] = bitSymbols[0][1][startPos];
            headerSymbols[1][i] = bitSymbols[1][1][startPos];
            startPos++;
        }
        for (int i = 0; i < footerSymbols[0].length; i++) {
            footerSymbols[0][i] = bitSymbols[0][1][i];
            footerSymbols[1][i] = bitSymbols[1][1][i];
        }
    }

    /**
     * outputWave must hold 2258 + 5 + commandData.length*8*22 + 11 samples, e.g. 4 bytes give
     * 2978; returns the count written.
     */
    public static int encodeCommand(byte[] commandData, byte[] outputWave) {
        int curIndex = 0;

        // selectedWave 1 picks band 1; any other value falls back to band 0.
        int bandIdx = ProtocolConfig.selectedWave == 1 ? 1 : 0;

        System.arraycopy(preamble, 0, outputWave, curIndex, preamble.length);
        curIndex += preamble.length;

        System.arraycopy(headerSymbols[bandIdx], 0, outputWave, curIndex, headerSymbols[bandIdx].length);
        curIndex += headerSymbols[bandIdx].length;

        // command
        int curByte, curBit;
        for (int i = 0; i < commandData.length; i++) {
            // Bits are sent most significant first; the shift sign-extends but only the low bit is
            // kept.
            for (int j = 7; j >= 0; j--) {
                curByte = commandData[i];
                curBit = curByte >> j & 1;
                byte[] symbol = bitSymbols[bandIdx][curBit];
                System.arraycopy(symbol, 0, outputWave, curIndex, symbol.length);
                curIndex += symbol.length;
            }
        }

        // footer
        System.arraycopy(footerSymbols[bandIdx], 0, outputWave, curIndex, footerSymbols[bandIdx].length);
        curIndex += footerSymbols[bandIdx].length;

        Log.d("KILL", "generate cmd len = " + curIndex);
        return curIndex;
    }
}
