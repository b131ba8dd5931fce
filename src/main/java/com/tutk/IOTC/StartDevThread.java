/*
 * Waits on the camera lock until the session id is non-negative, sleeps delayTime ms, then starts
 * the AV client with avClientStartEx or avClientStart2 depending on Camera.isAVAPI3. On success it
 * publishes the AV index and service type and wakes threads waiting on the camera lock. Whatever
 * the result, it maps the return code to a connection state for both listener lists. A started
 * client is then held while the thread blocks on waitLock, and is stopped once stopThread clears
 * the flag.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;
import com.tutk.utils.SPUtil;

/**
 * Starts the channel's AV client once the session is up, and keeps it until stopThread. The AV
 * index it sets is what the IOCtrl and media threads wait for; listeners learn the outcome through
 * receiveChannelInfo.
 */
public class StartDevThread extends Thread {
    private static final String TAG = "IOTCamera_ThreadStartDev";
    private final AVChannel avChannel;
    private final Camera camera;
    private final int delayTime;
    private final Object waitLock = new Object();
    private volatile boolean running = true;

    public StartDevThread(AVChannel avChannel, Camera camera, int delayTime) {
        this.avChannel = avChannel;
        this.camera = camera;
        this.delayTime = delayTime;
    }

    /**
     * Makes a pending start return; the client is stopped as the thread ends.
     */
    public void stopThread() {
        // running is cleared before the notify, so the waiting loop sees false when it wakes;
        // avClientExit is called only while a session id exists.
        running = false;
        if (camera.getSessionId() >= 0) {
            AVAPIs.avClientExit(camera.getSessionId(), avChannel.getChannel());
        }
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    @Override
    public void run() {
        // Waits in one-second steps, so the session and the flag are rechecked even if no notify
        // arrives; an interrupt ends the thread before anything is started.
        while (running && camera.getSessionId() < 0) {
            try {
                synchronized (camera.getLock()) {
                    camera.getLock().wait(1000);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
        try {
            Thread.sleep(delayTime);
        } catch (InterruptedException e) {
            return;
        }
        // stopThread may have run during the delay, so the flag is checked again before the
        // blocking start.
        if (!running) {
            return;
        }

        int sid = camera.getSessionId();
        long[] serviceType = new long[1];
        int avIndex;
        if (Camera.isAVAPI3) {
            St_AVClientStartInConfig in = new St_AVClientStartInConfig();
            St_AVClientStartOutConfig out = new St_AVClientStartOutConfig();
            in.iotc_session_id = sid;
            in.iotc_channel_id = avChannel.getChannel();
            in.timeout_sec = 20;
            in.account_or_identity = camera.getUserName();
            in.password_or_token = camera.getPassword();
            in.resend = 1;
            in.security_mode = (Integer) SPUtil.get(Camera.SP_SECURITY_MODE + camera.getDevUID() + avChannel.getChannel(), Camera.AV_SECURITY_AUTO);
            in.auth_type = Camera.AV_AUTH_PASSWORD;
            avIndex = AVAPIs.avClientStartEx(in, out);
            serviceType[0] = out.server_type;
            camera.getResendFlags()[0] = out.resend;
        } else {
            avIndex = AVAPIs.avClientStart2(sid, camera.getUserName(), camera.getPassword(), 20, serviceType,
                    avChannel.getChannel(), camera.getResendFlags());
        }
        LogUtils.I(TAG, "avClientStart(" + sid + ", ch = " + avChannel.getChannel() + ") returns " + avIndex);

        int state;
        if (avIndex >= 0) {
            // The index is set before the camera lock is notified, so threads woken there see a
            // valid index.
            avChannel.setAVIndex(avIndex);
            avChannel.setServiceType(serviceType[0]);
            synchronized (camera.getLock()) {
                camera.getLock().notifyAll();
            }
            state = Camera.CONNECTION_STATE_CONNECTED;
        } else if (avIndex == AVAPIs.AV_ER_WRONG_VIEWACCorPWD) {
            state = Camera.CONNECTION_STATE_WRONG_PASSWORD;
        } else if (avIndex == AVAPIs.AV_ER_TIMEOUT) {
            state = Camera.CONNECTION_STATE_TIMEOUT;
        } else {
            state = Camera.CONNECTION_STATE_CONNECT_FAILED;
        }

        for (int i = 0; i < camera.getIotcListeners().size(); i++) {
            camera.getIotcListeners().get(i).receiveChannelInfo(camera, avChannel.getChannel(), state);
            camera.getIotcListeners().get(i).debugChannelInfo(camera, avChannel.getChannel(), avIndex);
        }
        for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
            camera.getSimpleIotcListeners().get(i).receiveChannelInfo(camera, avChannel.getChannel(), state);
            camera.getSimpleIotcListeners().get(i).debugChannelInfo(camera, avChannel.getChannel(), avIndex);
        }
        // A failed start returns here, with the AV index untouched and no client to stop.
        if (avIndex < 0) {
            return;
        }

        synchronized (waitLock) {
            // The loop guards against spurious wakeups; only a cleared flag or an interrupt ends
            // the wait.
            while (running) {
                try {
                    waitLock.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        AVAPIs.avClientStop(avIndex);
        // Resetting the index to -1 makes the IOCtrl and media threads treat the channel as down.
        avChannel.setAVIndex(-1);
        LogUtils.I(TAG, "avClientStop(" + avIndex + ")");
    }
}
