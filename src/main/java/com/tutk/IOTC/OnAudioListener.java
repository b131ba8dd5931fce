/*
 * Re-exports InterfaceCtrl.OnAudioListener in this package and adds no methods.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public interface OnAudioListener extends InterfaceCtrl.OnAudioListener {
}
