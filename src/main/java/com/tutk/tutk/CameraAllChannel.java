package com.tutk.tutk;

/**
 * The channels of one camera, as the app lists them.
 */
public class CameraAllChannel {
}
