/*
 * Names InterfaceCtrl.IRegisterRDTListener here, adding no members.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public interface IRegisterRDTListener extends InterfaceCtrl.IRegisterRDTListener {
}
