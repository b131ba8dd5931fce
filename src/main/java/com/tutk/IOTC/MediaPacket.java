/*
 * Pairs a raw byte array with an int length, both package-private.
 */
package com.tutk.IOTC;

public class MediaPacket {
    int length;
    byte[]	data;
}
