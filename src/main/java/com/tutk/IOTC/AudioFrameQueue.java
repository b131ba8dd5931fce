/*
 * Inherits the bounded, drop-oldest frame queue unchanged, adding no members.
 */
package com.tutk.IOTC;

public class AudioFrameQueue extends AVFrameQueue {
}
