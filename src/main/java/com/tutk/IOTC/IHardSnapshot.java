/*
 * Callback that saves a frame at a given pts, size and path.
 */
package com.tutk.IOTC;

public interface IHardSnapshot {
    public boolean hardSnapshot(String path, long pts, int width, int height, boolean isVideoshot);
    public boolean hardSnapshot(String path, long pts, int width, int height);
}
