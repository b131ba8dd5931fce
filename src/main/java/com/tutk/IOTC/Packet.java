/*
 * Reads and writes little-endian ints and shorts by hand, least significant byte first, and
 * decodes NUL-terminated UTF-8 text. The int and short readers index the array directly, so an
 * array shorter than from plus 4 (or 2) throws ArrayIndexOutOfBoundsException.
 */
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;

/**
 * Little-endian conversions for the IOCtrl payloads exchanged with the device.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] b, int from) {
        // Each byte is masked with 0xFF before the shift so that sign extension cannot fill the
        // higher bytes; the bytes 01 02 00 00 give 513.
        return (b[from] & 0xFF) | (b[from + 1] & 0xFF) << 8 | (b[from + 2] & 0xFF) << 16 | (b[from + 3] & 0xFF) << 24;
    }

    public static int byteArrayToInt_Little(byte[] b) {
        return byteArrayToInt_Little(b, 0);
    }

    public static short byteArrayToShort_Little(byte[] b, int from) {
        return (short) ((b[from] & 0xFF) | (b[from + 1] & 0xFF) << 8);
    }

    /**
     * The text of length bytes from offset, up to the first NUL.
     */
    public static String byteArrayToString(byte[] b, int offset, int length) {
        int end = offset;
        while (end < offset + length && end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.UTF_8);
    }

    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static byte[] shortToByteArray_Little(short value) {
        return new byte[]{(byte) value, (byte) (value >>> 8)};
    }
}
