package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

// 相机通信监听
public interface CameraListener extends InterfaceCtrl.CameraListener {

}
