package com.tutk.IOTC;

/**
 * Told when a pinch has changed a monitor's zoom.
 */
public interface Zoom_Listener {
    /**
     * Carries no zoom value, only that the zoom changed.
     */
    void OnClick_Zoom();
}
