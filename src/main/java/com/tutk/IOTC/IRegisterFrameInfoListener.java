package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;

//注册视频信息的监听
public interface IRegisterFrameInfoListener extends InterfaceCtrl.IRegisterFrameInfoListener {
}
