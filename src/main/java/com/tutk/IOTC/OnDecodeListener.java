/*
 * Re-exports InterfaceCtrl.OnDecodeListener in this package and adds no methods.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public interface OnDecodeListener extends InterfaceCtrl.OnDecodeListener {
}
