/*
 * Watches one Camera's connection on its own thread, in two phases. It first waits, polling once a
 * second on the camera's lock, until some AV channel reports a non-negative AV index. It then
 * checks the session every five seconds through IOTC_Session_Check and copies a changed session
 * mode into the camera. On a failed check it stores the error code as the session id and reports a
 * state to both listener lists.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class DevStatusThread extends Thread {
	
		private final String TAG = "IOTCamera_ThreadCheckDevStatus";
		/**
		 * Written by stopThread on another thread and read on each pass of both loops, hence
		 * volatile.
		 */
		private volatile boolean Running = true;
		private Camera mCamera = null;
		
		private Object mLock = new Object();
		
		public DevStatusThread(Camera Camera) {
			
			mCamera = Camera;
			
		}
		
		public void stopThread()
		{
			Running = false;
			// Waking mLock only cuts the five-second wait short; the first phase waits on the
			// camera's lock instead, so a stop there takes effect within about a second.
			synchronized (mLock) {
				mLock.notify();	
			}				
		}
		
		@Override
		public void run() {
			
			if (mCamera == null) {
				LogUtils.E(TAG, "===ThreadCheckDevStatus mCamera==null exit===");
				return;
			}
			
			int ret=0;
			St_SInfo sSInfo=new St_SInfo();
			
			int avIndex=-1;

			while (Running) {

				for (int i = 0; i < mCamera.getmAVChannels().size(); i++) {
					if (mCamera.getmAVChannels().size() > 0
							&& mCamera.getmAVChannels().size() > i
							&& mCamera.getmAVChannels().get(i).getAVIndex() >= 0) {
						avIndex = mCamera.getmAVChannels().get(i).getAVIndex();
						break;
					}
				}

				if (avIndex >= 0)
					break;
				else {
					try {
						synchronized (mCamera.getLock()) {
							mCamera.getLock().wait(1000);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			while (Running) {
				// A negative id skips the check; after a failure the id is set to the error code,
				// so while it stays negative the listeners are not told again.
				if(mCamera.getSessionId()>=0){
					ret=IOTCAPIs.IOTC_Session_Check(mCamera.getSessionId(), sSInfo);
					if(ret >= 0)
					{
						if (mCamera.getSessionMode() != sSInfo.Mode) {						
							mCamera.setSessionMode(sSInfo.Mode);
						}
					}
					else {			
						mCamera.setSessionId(ret);
						
						LogUtils.E(TAG, "[IOTCAPIs.IOTC_Session_Check]"
								+ "-result = " + ret + ", sid = " + mCamera.getSessionId());

						// Results -13 and -23 map to CONNECTION_STATE_TIMEOUT, every other
						// negative result to CONNECTION_STATE_CONNECT_FAILED; each listener first
						// gets the raw code through debugSessionInfo.
						if (ret == -13
								|| ret == -23) {
							for (int i = 0; i < mCamera.getIotcListeners().size(); i++) {
								InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getIotcListeners().get(i);
								listener.debugSessionInfo(mCamera, ret);
								listener.receiveSessionInfo(mCamera, Camera.CONNECTION_STATE_TIMEOUT);
							}
							
							for (int i = 0; i < mCamera.getSimpleIotcListeners().size(); i++) {
								InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIotcListeners().get(i);
								listener.debugSessionInfo(mCamera, ret);
								listener.receiveSessionInfo(mCamera, Camera.CONNECTION_STATE_TIMEOUT);
							}
							
						} else {
							for (int i = 0; i < mCamera.getIotcListeners().size(); i++) {
								InterfaceCtrl.IRegisterIOTCListener listener = mCamera.getIotcListeners().get(i);
								listener.debugSessionInfo(mCamera, ret);
								listener.receiveSessionInfo(mCamera, Camera.CONNECTION_STATE_CONNECT_FAILED);
							}
							
							for (int i = 0; i < mCamera.getSimpleIotcListeners().size(); i++) {
								InterfaceCtrl.SimpleIRegisterIOTCListener listener = mCamera.getSimpleIotcListeners().get(i);
								listener.debugSessionInfo(mCamera, ret);
								listener.receiveSessionInfo(mCamera, Camera.CONNECTION_STATE_CONNECT_FAILED);
							}
						}
					}
				}
				
				synchronized (mLock) {
					try {
						mLock.wait(5 * 1000);
					} catch (InterruptedException e) {						
						e.printStackTrace();
					}
				}
					
			}
			
			LogUtils.I(TAG, "===ThreadCheckDevStatus exit===");
		}
}
