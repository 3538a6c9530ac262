/*
 * Accumulates one outgoing frame in a fixed 20-byte array: a three-byte header of 0xAF, 0x01 and
 * the array size 20, followed by bytes appended in call order, with multi-byte values written
 * big-endian. getBytes hands back that internal array whole, so unwritten positions go out as zero
 * padding and the length byte is always 20, whatever was appended.
 */
package com.belrevex.bluetoothlegatt.protocol;

import com.belrevex.bluetoothlegatt.exception.BLEException;

import lombok.SneakyThrows;

public class RequestBuilder {
    private byte[] buffer = new byte[20];
    private int length;

    public RequestBuilder() {
        buffer[length++] = (byte) 0xAF;
        buffer[length++] = (byte) 0x01;
        buffer[length++] = (byte) buffer.length;
    }

    @SneakyThrows
    public RequestBuilder appendByte(byte value) {
        // After 17 payload bytes the next append throws BLEException(-2), undeclared through
        // @SneakyThrows, carrying the current contents and the rejected value as text.
        if (length >= buffer.length) {
            BLEException e = new BLEException(-2);
            String data = String.valueOf(buffer[0]);
            for (int i = 1; i < length; i++) {
                data += "," + buffer[i];
            }
            data += "," + value;
            e.addMsg("LPRequest Append", data);
            throw e;
        }
        buffer[length++] = value;
        return this;
    }

    public RequestBuilder appendShort(short value) {
        return appendByte((byte) ((value >> 8) & 0xFF)).appendByte((byte) (value & 0xFF));
    }

    public RequestBuilder appendInt(int value) {
        return appendByte((byte) ((value >> 24) & 0xFF))//
                .appendByte((byte) ((value >> 16) & 0xFF))//
                .appendByte((byte) ((value >> 8) & 0xFF))//
                .appendByte((byte) (value & 0xFF));//
    }

    public byte[] getBytes() {
        return buffer;
    }
}
