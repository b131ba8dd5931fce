/*
 * Names InterfaceCtrl.IMonitor in this package, adding no members.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public interface IMonitor extends InterfaceCtrl.IMonitor{
}
