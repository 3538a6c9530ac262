/*
 * Converts protocol bytes by joining unsigned byte values into comma-separated text, comparing a
 * byte as unsigned, and assembling big-endian 16- and 32-bit values from separate bytes.
 */
package com.belrevex.bluetoothlegatt.protocol;

public class ByteUtils {

    public static String toCsv(byte[] data, int off, int len) {
        StringBuilder builder = new StringBuilder();
        if (len > 0) {
            builder.append(data[off++] & 0xFF);
            for (int i = 1; i < len; i++) {
                builder.append(',').append(data[off++] & 0xFF);
            }
        }
        return builder.toString();
    }

    public static boolean unsignedEquals(byte data, int i) {
        return (data & 0xFF) == i;
    }

    /**
     * The result is a signed short, so 0xFF,0xFF returns -1; a caller that widens it gets a
     * negative number unless it masks with 0xFFFF.
     */
    public static short toUnsignedShort(byte h, byte l) {
        return (short) (((h & 0xFF) << 8) | (l & 0xFF));
    }

    public static int toUnsignedInt(byte hh, byte hm, byte hl, byte ll) {
        return (((hh & 0xFF) << 24) //
                | ((hm & 0xFF) << 16) //
                | ((hl & 0xFF) << 8) //
                | (ll & 0xFF));
    }

}
