/*
 * Re-exports InterfaceCtrl.MonitorClickListener in this package and adds no methods.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public interface MonitorClickListener extends InterfaceCtrl.MonitorClickListener {
}
