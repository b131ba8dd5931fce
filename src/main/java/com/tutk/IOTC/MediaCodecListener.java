/*
 * Names InterfaceCtrl.MediaCodecListener here, adding no members.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public interface MediaCodecListener extends InterfaceCtrl.MediaCodecListener {
}
