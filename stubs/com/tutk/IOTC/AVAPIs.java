// Stand-in for the SDK's native AV calls: AV connections over the sessions of IOTCAPIs, to and
// from the in-memory cameras of VirtualCamera.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class AVAPIs {
    public static final int AV_ER_INVALID_ARG = -20000;
    public static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20001;
    public static final int AV_ER_WRONG_VIEWACCorPWD = -20009;
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_TIMEOUT = -20011;
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_LOSED_THIS_FRAME = -20014;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
    public static final int AV_ER_NOT_INITIALIZED = IOTCAPIs.IOTC_ER_NOT_INITIALIZED;

    public interface avPasswordAuthFn {
        int password_auth(String account, String[] password);
    }

    public interface avTokenAuthFn {
        int token_auth(String token, String[] password);
    }

    public interface avTokenRequestFn {
        int token_request(int avIndex, String producer, String userdefined, String[] token);
    }

    public interface avTokenDeleteFn {
        int token_delete(int avIndex, String token);
    }

    public interface avIdentityArrayRequestFn {
        void identity_array_request(int avIndex, ArrayList<St_AvIdentity> identities, int[] count);
    }

    public interface avAbilityRequestFn {
        void ability_request(int avIndex, String[] ability);
    }

    public interface avChangePasswordRequestFn {
        int change_password_request(int avIndex, String account, String oldPassword, String newPassword, String newAuthKey);
    }

    public interface avJsonCtrlRequestFn {
        int json_request(int avIndex, String account, String password, String[] response);
    }

    public static int avInitialize(int maxChannels) {
        if (!VirtualCamera.iotcInitialized) return AV_ER_NOT_INITIALIZED;
        VirtualCamera.avInitialized = true;
        return maxChannels;
    }

    public static int avDeInitialize() {
        VirtualCamera.avInitialized = false;
        return 0;
    }

    /**
     * Gives a fixed number, not the version of the linked SDK library as the real call does.
     */
    public static int avGetAVApiVer() {
        return (4 << 24) | (3 << 16) | (2 << 8) | 1;
    }

    // ---- client: the app's channel to the camera ----

    public static int avClientStartEx(St_AVClientStartInConfig in, St_AVClientStartOutConfig out) {
        long[] serviceType = new long[1];
        int index = avClientStart2(in.iotc_session_id, in.account_or_identity, in.password_or_token,
                in.timeout_sec, serviceType, in.iotc_channel_id, null);
        out.server_type = serviceType[0];
        out.resend = in.resend;
        return index;
    }

    /**
     * account and timeoutSec are ignored and the answer is immediate, whereas the SDK waits up to
     * timeoutSec for the camera to accept.
     */
    public static int avClientStart2(int sid, String account, String password, int timeoutSec,
                                     long[] serviceType, int channel, int[] resend) {
        if (!VirtualCamera.avInitialized) return AV_ER_NOT_INITIALIZED;
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null || session.camera == null) return AV_ER_INVALID_SID;
        if (!session.open) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        if (password == null || !password.equals(session.camera.password)) return AV_ER_WRONG_VIEWACCorPWD;
        serviceType[0] = session.camera.serviceType;
        if (resend != null) resend[0] = 1;
        return VirtualCamera.open(session, channel);
    }

    public static int avClientStop(int avIndex) {
        VirtualCamera.close(avIndex);
        return 0;
    }

    /**
     * Does nothing; in the SDK this call stops an avClientStart still waiting on that session and
     * channel.
     */
    public static int avClientExit(int sid, int channel) {
        return 0;
    }

    /**
     * account and timeoutSec are ignored and the password changes at once on a match with
     * oldPassword, with no round trip to a camera as in the SDK.
     */
    public static int avClientRequestChangeServerPassword(int avIndex, String account, String oldPassword,
                                                          String newPassword, String[] newAuthKey,
                                                          int[] newAuthKeyLength, int timeoutSec) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null) return AV_ER_INVALID_SID;
        if (!connection.alive()) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        VirtualCamera camera = connection.session.camera;
        if (!camera.password.equals(oldPassword)) return AV_ER_WRONG_VIEWACCorPWD;
        camera.password = newPassword;
        newAuthKey[0] = camera.authKey;
        newAuthKeyLength[0] = camera.authKey == null ? 0 : camera.authKey.length();
        return 0;
    }

    public static int avSendIOCtrl(int avIndex, int type, byte[] data, int length) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null || connection.ioctrlExited) return AV_ER_INVALID_SID;
        if (!connection.alive()) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        connection.session.camera.record(type, data, length);
        return 0;
    }

    public static int avSendIOCtrlExit(int avIndex) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection != null) connection.ioctrlExited = true;
        return 0;
    }

    public static int avRecvIOCtrl(int avIndex, int[] type, byte[] buf, int max, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
            if (connection == null) return AV_ER_INVALID_SID;
            if (!connection.alive()) return AV_ER_SESSION_CLOSE_BY_REMOTE;
            VirtualCamera.Message message;
            try {
                message = connection.queues().ioctrl.poll(50, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return AV_ER_TIMEOUT;
            }
            if (message != null) {
                int length = Math.min(max, message.data.length);
                System.arraycopy(message.data, 0, buf, 0, length);
                type[0] = message.type;
                return length;
            }
            if (System.currentTimeMillis() >= end) return AV_ER_TIMEOUT;
        }
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int max, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoMax, int[] outFrameInfoSize, int[] frameNo) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null) return AV_ER_INVALID_SID;
        if (!connection.alive()) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        return receive(connection.queues().video, buf, max, frameInfo, frameInfoMax, frameNo, outBufSize,
                outFrameSize, outFrameInfoSize);
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int max, byte[] frameInfo, int frameInfoMax, int[] frameNo) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null) return AV_ER_INVALID_SID;
        if (!connection.alive()) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        return receive(connection.queues().audio, buf, max, frameInfo, frameInfoMax, frameNo, null, null, null);
    }

    private static int receive(BlockingQueue<VirtualCamera.Message> queue, byte[] buf, int max, byte[] frameInfo,
                               int frameInfoMax, int[] frameNo, int[] outBufSize, int[] outFrameSize,
                               int[] outFrameInfoSize) {
        VirtualCamera.Message message = queue.peek();
        if (message == null) return AV_ER_DATA_NOREADY;
        if (message.type != VirtualCamera.LOST && message.data.length > max) return AV_ER_BUFPARA_MAXSIZE_INSUFF;
        queue.poll();
        frameNo[0] = message.frameNo;
        if (message.type == VirtualCamera.LOST) return AV_ER_LOSED_THIS_FRAME;
        int infoLength = Math.min(frameInfoMax, message.info.length);
        System.arraycopy(message.info, 0, frameInfo, 0, infoLength);
        System.arraycopy(message.data, 0, buf, 0, message.data.length);
        if (outBufSize != null) outBufSize[0] = message.data.length;
        // outFrameSize always equals outBufSize since frames here arrive whole; the SDK can report
        // a larger expected size for an incomplete frame.
        if (outFrameSize != null) outFrameSize[0] = message.data.length;
        if (outFrameInfoSize != null) outFrameInfoSize[0] = infoLength;
        return message.data.length;
    }

    public static int avClientCleanBuf(int avIndex) {
        avClientCleanVideoBuf(avIndex);
        return avClientCleanAudioBuf(avIndex);
    }

    public static int avClientCleanVideoBuf(int avIndex) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null) return AV_ER_INVALID_SID;
        connection.queues().video.clear();
        return 0;
    }

    public static int avClientCleanAudioBuf(int avIndex) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null) return AV_ER_INVALID_SID;
        connection.queues().audio.clear();
        return 0;
    }

    /** Sends a JSON request to the camera and waits for its answer in response[0]. */
    public static int avSendJSONCtrlRequest(int avIndex, String request, String[] response, int timeoutSec) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null) return AV_ER_INVALID_SID;
        if (!connection.alive()) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        try {
            response[0] = connection.session.camera.answerJson(request, timeoutSec * 1000L);
        } catch (InterruptedException e) {
            response[0] = null;
        }
        return response[0] == null ? AV_ER_TIMEOUT : 0;
    }

    // ---- server: the app's talk channel, which the camera joins as client ----

    public static int avServStartEx(St_AVServStartInConfig in, St_AVServStartOutConfig out) {
        String[] password = new String[1];
        // The callback is asked once, always for account admin; the SDK passes each connecting
        // client's own account to it.
        if (in.password_auth != null) in.password_auth.password_auth("admin", password);
        VirtualCamera.Session session = VirtualCamera.session(in.iotc_session_id);
        if (session != null && session.camera != null && !session.camera.password.equals(password[0])) {
            return AV_ER_WRONG_VIEWACCorPWD;
        }
        return avServStart2(in.iotc_session_id, null, null, in.timeout_sec, in.server_type, in.iotc_channel_id);
    }

    public static int avServStart3(int sid, String account, String password, int timeoutSec, int serverType,
                                   int channel, int[] resend) {
        int index = avServStart2(sid, account, password, timeoutSec, serverType, channel);
        if (index >= 0) resend[0] = 1;
        return index;
    }

    /**
     * account, password and timeoutSec are ignored, so any client gets in at once; the SDK checks
     * the client's credentials against them and waits up to timeoutSec for one to join.
     */
    public static int avServStart2(int sid, String account, String password, int timeoutSec, int serverType, int channel) {
        if (!VirtualCamera.avInitialized) return AV_ER_NOT_INITIALIZED;
        VirtualCamera.Session session = VirtualCamera.session(sid);
        if (session == null || session.camera == null) return AV_ER_INVALID_SID;
        if (!session.open) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        return VirtualCamera.open(session, channel);
    }

    public static int avServStop(int avIndex) {
        VirtualCamera.close(avIndex);
        return 0;
    }

    /**
     * Does nothing; the SDK uses it to end an avServStart still waiting for a client.
     */
    public static int avServExit(int sid, int channel) {
        return 0;
    }

    public static int avSendAudioData(int avIndex, byte[] data, int length, byte[] frameInfo, int frameInfoLength) {
        VirtualCamera.Connection connection = VirtualCamera.connection(avIndex);
        if (connection == null) return AV_ER_INVALID_SID;
        if (!connection.alive()) return AV_ER_SESSION_CLOSE_BY_REMOTE;
        connection.session.camera.recordTalk(frameInfo, frameInfoLength, data, length);
        return 0;
    }

    /**
     * Only checks the index; the SDK empties the chosen buffer.
     */
    public static int avServResetBuffer(int avIndex, int which, int timeoutMs) {
        return VirtualCamera.connection(avIndex) == null ? AV_ER_INVALID_SID : 0;
    }
}
