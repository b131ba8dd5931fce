package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

//注册回调监听
public interface IRegisterIOTCListener extends InterfaceCtrl.IRegisterIOTCListener {
}
