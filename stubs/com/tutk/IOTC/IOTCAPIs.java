// Stand-in for the SDK's native IOTC session calls; sessions reach the in-memory cameras of
// VirtualCamera.
package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IOTCAPIs {
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_SESSION_CLOSE_BY_REMOTE = -14;
    public static final int IOTC_ER_UNKNOWN_DEVICE = -15;
    public static final int IOTC_ER_INVALID_SID = -17;
    public static final int IOTC_ER_WRONG_AUTH_KEY = -46;
    public static final int IOTC_ER_DEVICE_OFFLINE = -90;
    /** A connect stopped by IOTC_Connect_Stop_BySID. */
    public static final int IOTC_ER_CONNECT_STOPPED = -22;
    /** The time a connect takes to reach the camera, or to learn that it cannot. */
    private static final long HANDSHAKE_MS = 100;

    /**
     * udpPort is ignored; the SDK binds this UDP port.
     */
    public static int IOTC_Initialize2(int udpPort) {
        VirtualCamera.iotcInitialized = true;
        return 0;
    }

    public static int IOTC_DeInitialize() {
        VirtualCamera.iotcInitialized = false;
        return 0;
    }

    public static int IOTC_Get_Version(int[] version) {
        version[0] = (4 << 24) | (3 << 16) | (2 << 8) | 1;
        return 0;
    }

    /**
     * This and the next two calls only return 0; the SDK applies the region and the timeout and
     * wake-up settings.
     */
    public static int IOTC_Set_Master_Region(Region region) {
        return 0;
    }

    public static int IOTC_Setup_Session_Alive_Timeout(int seconds) {
        return 0;
    }

    public static int IOTC_WakeUp_Setup_Auto_WakeUp(int on) {
        return 0;
    }

    /**
     * timeoutMs is ignored and only UID is filled; the SDK searches the network for timeoutMs and
     * also reports each device's address.
     */
    public static st_LanSearchInfo[] IOTC_Lan_Search(int[] number, int timeoutMs) {
        List<st_LanSearchInfo> found = new ArrayList<>();
        if (VirtualCamera.iotcInitialized) {
            for (VirtualCamera camera : VirtualCamera.all()) {
                if (camera.online) {
                    st_LanSearchInfo info = new st_LanSearchInfo();
                    info.UID = camera.uid.getBytes(StandardCharsets.US_ASCII);
                    found.add(info);
                }
            }
        }
        number[0] = VirtualCamera.iotcInitialized ? found.size() : IOTC_ER_NOT_INITIALIZED;
        return found.toArray(new st_LanSearchInfo[0]);
    }

    public static int IOTC_Get_SessionID() {
        if (!VirtualCamera.iotcInitialized) return IOTC_ER_NOT_INITIALIZED;
        return VirtualCamera.newSession();
    }

    public static int IOTC_Connect_ByUID_Parallel(String uid, int sid) {
        return connect(uid, sid, null);
    }

    public static int IOTC_Connect_ByUIDEx(String uid, int sid, St_IOTCConnectInput input) {
        return connect(uid, sid, input.authKey);
    }

    private static int connect(String uid, int sid, String authKey) {
        if (!VirtualCamera.iotcInitialized) return IOTC_ER_NOT_INITIALIZED;
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null) return IOTC_ER_INVALID_SID;
        synchronized (session) {
            try {
                session.wait(HANDSHAKE_MS);
            } catch (InterruptedException e) {
                return IOTC_ER_CONNECT_STOPPED;
            }
            if (session.stopped) return IOTC_ER_CONNECT_STOPPED;
        }
        VirtualCamera camera = VirtualCamera.find(uid);
        if (camera == null) return IOTC_ER_UNKNOWN_DEVICE;
        if (!camera.online) return IOTC_ER_DEVICE_OFFLINE;
        if (authKey != null && camera.authKey != null && !authKey.equals(camera.authKey)) {
            return IOTC_ER_WRONG_AUTH_KEY;
        }
        session.camera = camera;
        session.open = true;
        return sid;
    }

    public static int IOTC_Connect_Stop_BySID(int sid) {
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null) return IOTC_ER_INVALID_SID;
        synchronized (session) {
            session.stopped = true;
            session.notifyAll();
        }
        return 0;
    }

    public static int IOTC_Session_Check(int sid, St_SInfo info) {
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null) return IOTC_ER_INVALID_SID;
        if (!session.open) return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        // A fixed Mode is reported; the SDK fills in the session's real details.
        info.Mode = 2;
        return 0;
    }

    public static int IOTC_Session_Check_Ex(int sid, St_SInfoEx info) {
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null) return IOTC_ER_INVALID_SID;
        if (!session.open) return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        info.isUseAuthkey = (byte) (session.camera.authKey != null ? 1 : 0);
        return 0;
    }

    public static int IOTC_Session_Close(int sid) {
        VirtualCamera.closeSession(sid);
        return 0;
    }

    public static int IOTC_Session_Get_Free_Channel(int sid) {
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null) return IOTC_ER_INVALID_SID;
        if (!session.open) return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
        return session.nextChannel.getAndIncrement();
    }

    /**
     * Only checks the session; the SDK frees the channel for reuse.
     */
    public static int IOTC_Session_Channel_OFF(int sid, int channel) {
        return VirtualCamera.session(sid) == null ? IOTC_ER_INVALID_SID : 0;
    }
}
