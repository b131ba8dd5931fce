/*
 * Names InterfaceCtrl.IRegisterVideoDataListener here, adding no members.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

public interface IRegisterVideoDataListener extends InterfaceCtrl.IRegisterVideoDataListener {

}
