/*
 * Runs one connection attempt for a Camera on its own thread. Each pass gets a session slot from
 * IOTCAPIs, connects by UID, and stores the result as the camera's session id. The first pass uses
 * the auth key when one is present. Certain failure codes switch one retry to the parallel connect
 * call. Every outcome is reported as a connection state to both of the camera's listener lists,
 * and success also notifies the camera's lock. cancelConnect, called from another thread, ends the
 * loop and can abort a connect that is still pending.
 */
package com.tutk.IOTC;

import android.text.TextUtils;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

public class ConnectDevThread extends Thread
{
    private static final String TAG = "IOTCamera_ThreadConnectDev";
    /**
     * Camera whose session ids and two listener lists this thread reads and writes; the same
     * camera is shared with whatever thread calls cancelConnect.
     */
    private Camera mCamera;
    /**
     * Copied from the camera once at construction, so changing the camera's key afterwards does
     * not affect this thread's attempts.
     */
    private String mAuthKey;

    /**
     * Set true when run starts and false by cancelConnect. The loop tests it only at the top of
     * each pass, so a cancel interrupts a blocking connect only through IOTC_Connect_Stop_BySID.
     */
    private boolean running;
    /**
     * When true, the loop breaks right after a connect attempt, before any listener hears the
     * result.
     */
    private boolean stopConnect ;
    /**
     * Records which connect call the last attempt used. The branches for -69, -19, -13 and -23
     * read it to choose between one parallel retry and reporting failure.
     */
    private boolean useAuthKey ;
    /**
     * Once set, the next pass skips the CONNECTING broadcast and forces the parallel connect call.
     * It is cleared only at the start of run, so at most one such retry happens per run.
     */
    private boolean isReConnectByParallel ;
    /**
     * Monitor that cancelConnect notifies, so a thread waiting on it is woken when the connection
     * is cancelled.
     */
    private Object lock ;

    /**
     * The camera is dereferenced here to read its auth key, so it must be non-null when the thread
     * is built.
     */
    public ConnectDevThread(Camera camera) {
        this.running = false;
        this.stopConnect = false;
        this.useAuthKey = true;
        this.isReConnectByParallel = false;
        this.lock = new Object();
        this.mCamera = camera;
        this.mAuthKey = camera.getAuthKey();
    }

    /**
     * Clears running first so no new pass starts. It then aborts a connect in progress, if any:
     * the video session id is non-negative only between IOTC_Get_SessionID and the end of the
     * connect call. The loop reports IOTC_ER_CONNECT_STOPPED as DISCONNECTED and exits.
     */
    public void cancelConnect() {
        this.running = false;
        if (this.mCamera.getVideoSessionId() >= 0) {
            IOTCAPIs.IOTC_Connect_Stop_BySID(this.mCamera.getVideoSessionId());
            LogUtils.I(TAG, "ThreadConnectDev Stop [IOTCAPIs.IOTC_Connect_Stop_BySID]-sid = " + this.mCamera.getVideoSessionId());
            // Resetting to -1 stops a second cancel from stopping the same slot again. It also
            // keeps run from treating the slot as still held.
            this.mCamera.setVideoSessionId(-1);
        }

        synchronized(this.lock) {
            this.lock.notify();
        }
    }

    @Override
    public void run() {
        // Setting running here means a cancelConnect issued before the thread starts is
        // overwritten, and the loop still runs.
        this.running = true;
        if (this.mCamera == null) {
            LogUtils.E(TAG, "===ThreadConnectDev mCamera==null exit===");
            return;
        }

        this.isReConnectByParallel = false;
        // The loop runs only while the camera has no session, so a camera whose session id is
        // already non-negative makes no attempt at all. Success ends the loop through this
        // condition, not through a break.
        while(this.running && this.mCamera.getSessionId() < 0) {
            // CONNECTING is announced once per run. A parallel retry is a continuation of the same
            // attempt, so it is not announced again.
            if (!this.isReConnectByParallel) {

                // The list size is read again on every iteration, and each element is cast to
                // IRegisterIOTCListener.
                for(int i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                    ((InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i)).receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECTING);
                }

                for(int i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                    this.mCamera.getSimpleIotcListeners().get(i).receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECTING);
                }
            }

            // A negative return means no slot was obtained. In that case no connect is made, the
            // camera's earlier negative session id is left unchanged, and that value drives the
            // failure handling below.
            this.mCamera.setVideoSessionId(IOTCAPIs.IOTC_Get_SessionID());
            LogUtils.I(TAG, "[IOTCAPIs.IOTC_Get_SessionID]-sid = " + this.mCamera.getVideoSessionId() + ", uid = " + this.mCamera.getDevUID());
            if (this.mCamera.getVideoSessionId() >= 0) {
                LogUtils.I(TAG, "   isReConnectByParallel:" +this.isReConnectByParallel + "  ,mAuthKey==null:" +TextUtils.isEmpty(this.mAuthKey));

                int connectResult;
                // Authenticated connect is used only on a first pass with a non-empty key. An
                // empty or null key goes straight to the parallel call, which leaves useAuthKey
                // false, so retryable codes are reported at once.
                if (!this.isReConnectByParallel && !TextUtils.isEmpty(this.mAuthKey)) {
                    St_IOTCConnectInput connectInput = new St_IOTCConnectInput();
                    connectInput.authenticationType = 0;
                    connectInput.authKey = this.mAuthKey;
                    connectInput.timeout = 10;
                    connectResult = IOTCAPIs.IOTC_Connect_ByUIDEx(this.mCamera.getDevUID(), this.mCamera.getVideoSessionId(), connectInput);
                    this.useAuthKey = true;
                } else {
                    // After this call useAuthKey is false, so a retryable error code returned here
                    // is reported to listeners instead of looping again.
                    connectResult = IOTCAPIs.IOTC_Connect_ByUID_Parallel(this.mCamera.getDevUID(), this.mCamera.getVideoSessionId());
                    this.useAuthKey = false;
                }

                // The connect result becomes the camera's session id: non-negative means
                // connected, negative is the error code tested below.
                this.mCamera.setSessionId(connectResult);
                // The slot now belongs to the session or has failed. Clearing it keeps
                // cancelConnect from stopping a connect that has already finished.
                this.mCamera.setVideoSessionId(-1);
            }

            // Checked after the attempt, so the session id set above stays on the camera even
            // though no listener is told.
            if (this.stopConnect) {
                LogUtils.I(TAG, "isStopConnect---[IOTC_Connect]-result = " + this.mCamera.getSessionId() + ", UID = " + this.mCamera.getDevUID() + ", SID = " + this.mCamera.getVideoSessionId());
                break;
            }

            if (this.mCamera.getSessionId() >= 0) {
                St_SInfoEx sessionInfo = new St_SInfoEx();
                // Fills sessionInfo so the camera can record whether the device accepted the auth
                // key. checkCode is only logged and does not change the flow.
                int checkCode = IOTCAPIs.IOTC_Session_Check_Ex(this.mCamera.getSessionId(), sessionInfo);
                this.mCamera.setIsUseAuthkey(sessionInfo.isUseAuthkey);
                LogUtils.I(TAG, "isStopConnect---isUseAuthkey:"+(int) sessionInfo.isUseAuthkey +", checkCode = " +checkCode);
                LogUtils.I(TAG, "[IOTC_Connect]-result = " + this.mCamera.getSessionId() + ", UID = " + this.mCamera.getDevUID() + ", SID = " + this.mCamera.getVideoSessionId());

                // On success each listener gets CONNECTED before debugSessionInfo. The failure
                // branches below call debugSessionInfo first.
                for(int i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                    InterfaceCtrl.IRegisterIOTCListener listener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                    listener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECTED);
                    listener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                }

                for(int i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                    InterfaceCtrl.SimpleIRegisterIOTCListener simpleListener = this.mCamera.getSimpleIotcListeners().get(i);
                    simpleListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECTED);
                    simpleListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                }
                // Wakes one thread waiting on the camera's lock now that a session exists. The
                // loop then ends because the session id is non-negative.
                synchronized(this.mCamera.getLock()) {
                    this.mCamera.getLock().notify();
                }
            } else {
                LogUtils.E(TAG, "[IOTC_Connect]-result = " + this.mCamera.getSessionId() + ", UID = " + this.mCamera.getDevUID() + ", SID = " + this.mCamera.getVideoSessionId());
                // Returned when cancelConnect stopped the pending connect: listeners get
                // DISCONNECTED and the thread exits without a retry.
                if (this.mCamera.getSessionId() == IOTCAPIs.IOTC_ER_CONNECT_STOPPED) {

                    for(int i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                        InterfaceCtrl.IRegisterIOTCListener listener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                        listener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                        listener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_DISCONNECTED);
                    }

                    for(int i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                        InterfaceCtrl.SimpleIRegisterIOTCListener simpleListener = this.mCamera.getSimpleIotcListeners().get(i);
                        simpleListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                        simpleListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_DISCONNECTED);
                    }
                    break;
                }

                // Trace for -69: the first pass with the key returns -69 and useAuthKey is true,
                // so the retry flag is set and the loop continues. If the parallel pass also
                // returns -69, useAuthKey is false, listeners get CONNECT_FAILED, and the break at
                // the end exits.
                if (this.mCamera.getSessionId() == -69) {
                    if (this.useAuthKey) {
                        // Retry once more without the auth key, using a parallel connect
                        this.isReConnectByParallel = true;
                        continue;
                    } else {
                        for(int i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECT_FAILED);
                        }

                        for(int i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener simpleIRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            simpleIRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            simpleIRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECT_FAILED);
                        }
                    }
                } else if (this.mCamera.getSessionId() == -19) {
                    if (this.useAuthKey) {
                        this.isReConnectByParallel = true;
                        continue;
                    } else {
                        int i;
                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_POOR_NETWORKSIGNA);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_POOR_NETWORKSIGNA);
                        }
                    }
                } else if (this.mCamera.getSessionId() == -10) {
                    int i;
                    for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                        InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                        iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                        iRegisterIOTCListener.receiveSessionInfo(this.mCamera, 9);
                    }

                    for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                        InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                        iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                        iRegisterIOTCListener.receiveSessionInfo(this.mCamera, 9);
                    }
                } else if (this.mCamera.getSessionId() != -13 && this.mCamera.getSessionId() != -23) {
                    int i;
                    // Each code below maps to one connection state, and none of them is retried.
                    if (this.mCamera.getSessionId() == IOTCAPIs.IOTC_ER_UNKNOWN_DEVICE) {

                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_UNKNOWN_DEVICE);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_UNKNOWN_DEVICE);
                        }
                    } else if (this.mCamera.getSessionId() == -40) {

                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_UNSUPPORTED);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_UNSUPPORTED);
                        }
                    } else if (this.mCamera.getSessionId() == -64) {

                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_SLEEP);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_SLEEP);
                        }
                    } else if (this.mCamera.getSessionId() == -48) {

                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_DEVICE_MAX_SESSION);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_DEVICE_MAX_SESSION);
                        }
                    } else if (this.mCamera.getSessionId() == -42) {

                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_POOR_NETWORKSIGNA);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_POOR_NETWORKSIGNA);
                        }
                    } else if (this.mCamera.getSessionId() != IOTCAPIs.IOTC_ER_WRONG_AUTH_KEY && this.mCamera.getSessionId() != -68) {
                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECT_FAILED);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_CONNECT_FAILED);
                        }
                    } else {
                        for(i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                            InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_WRONG_AUTH_KEY);
                        }

                        for(i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                            InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                            iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                            iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_WRONG_AUTH_KEY);
                        }
                    }
                } else if (this.useAuthKey) {
                    this.isReConnectByParallel = true;
                    continue;
                } else {
                    for(int i = 0; i < this.mCamera.getIotcListeners().size(); ++i) {
                        InterfaceCtrl.IRegisterIOTCListener iRegisterIOTCListener = (InterfaceCtrl.IRegisterIOTCListener)this.mCamera.getIotcListeners().get(i);
                        iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                        iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_TIMEOUT);
                    }

                    for(int i = 0; i < this.mCamera.getSimpleIotcListeners().size(); ++i) {
                        InterfaceCtrl.SimpleIRegisterIOTCListener iRegisterIOTCListener = this.mCamera.getSimpleIotcListeners().get(i);
                        iRegisterIOTCListener.debugSessionInfo(this.mCamera, this.mCamera.getSessionId());
                        iRegisterIOTCListener.receiveSessionInfo(this.mCamera, Camera.CONNECTION_STATE_TIMEOUT);
                    }
                }
                // Every failure pass that reaches this point ends the thread. Only the continue
                // branches loop back for the single parallel retry.
                break;
            }
        }

        // Logged on every exit path that leaves the loop, including stopConnect, cancel, success
        // and reported failure.
        LogUtils.I(TAG, "===ThreadConnectDev exit===");
    }
}
