/*
 * Robolectric tests of Camera's connection handling against virtual cameras. Each test starts with
 * "UID-1" registered with password "secret" and ends by disconnecting and waiting until the
 * session is down. They cover licence initialisation being refused, the order of session and
 * channel states, unknown, offline and wrong-password connects, dropped sessions, IOCtrl in both
 * directions, dropping queued commands, JSON commands, LAN search and the auth key change.
 */
package com.tutk.IOTC;

import com.tutk.kalay1.BuildConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.tutk.IOTC.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CameraConnectionTest {
    private final Camera camera = new Camera();

    @Before
    public void setUp() {
        SdkTestSupport.initSdk();
        VirtualCamera.add("UID-1", "secret");
    }

    @After
    public void tearDown() throws InterruptedException {
        camera.TK_disconnect();
        SdkTestSupport.await("disconnected", () -> !camera.TK_isSessionConnected());
    }

    @Test
    public void licenceKeysAreRefusedAndTheSdkStaysUninitialised() {
        // Deinitialised first, so the following checks start from an SDK that isn't running.
        IOTCAPIs.IOTC_DeInitialize();
        AVAPIs.avDeInitialize();
        // After the licence-key initialisation, the SDK still answers IOTC_ER_NOT_INITIALIZED.
        Camera.TK_initIOTCWithLicenseKey(RuntimeEnvironment.getApplication(), BuildConfig.privateKey, BuildConfig.sdkKey, null);
        assertEquals(IOTCAPIs.IOTC_ER_NOT_INITIALIZED, IOTCAPIs.IOTC_Get_SessionID());
        try {
            // The package-name initialisation must throw UnknownError and leave the SDK
            // uninitialised.
            Camera.TK_initIOTC("com.tutk.kalay1");
            fail("the package check let the SDK start");
        } catch (UnknownError expected) {
            assertEquals(IOTCAPIs.IOTC_ER_NOT_INITIALIZED, IOTCAPIs.IOTC_Get_SessionID());
        }
    }

    @Test
    public void connectsAndStartsTheChannel() throws InterruptedException {
        SdkTestSupport.Recorder recorder = SdkTestSupport.connect(camera, "UID-1", "secret");
        // Recorder events read "session:state" and "channel:ch:state"; the session's first state
        // must come first, and its state 2 before channel 0 reaches state 2.
        await("channel info", () -> recorder.has("channel:0:2"));
        assertEquals("session:1", recorder.events.get(0));
        assertTrue(recorder.events.indexOf("session:2") < recorder.events.indexOf("channel:0:2"));
        assertTrue(camera.TK_isSessionConnected());

        camera.TK_disconnect();
        await("disconnected", () -> !camera.TK_isSessionConnected());
        // Disconnecting closes the channel too, not only the session.
        assertFalse(camera.TK_isChannelConnected(0));
    }

    @Test
    public void reportsUnknownDeviceOfflineCameraAndWrongPassword() throws InterruptedException {
        SdkTestSupport.Recorder recorder = new SdkTestSupport.Recorder();
        camera.TK_registerIOTCListener(recorder);
        // A UID no virtual camera has is reported as an unknown device.
        camera.TK_connect("NO-SUCH-UID", "admin", "secret");
        await("unknown device", () -> recorder.has("session:" + Camera.CONNECTION_STATE_UNKNOWN_DEVICE));

        // A registered but offline camera is reported as a failed connect, not as unknown.
        VirtualCamera.add("UID-2", "x").setOnline(false);
        Camera offline = new Camera();
        SdkTestSupport.Recorder offlineRecorder = new SdkTestSupport.Recorder();
        offline.TK_registerIOTCListener(offlineRecorder);
        offline.TK_connect("UID-2", "admin", "x");
        await("connect failed", () -> offlineRecorder.has("session:" + Camera.CONNECTION_STATE_CONNECT_FAILED));
        offline.TK_disconnect();

        Camera wrong = new Camera();
        SdkTestSupport.Recorder wrongRecorder = new SdkTestSupport.Recorder();
        wrong.TK_registerIOTCListener(wrongRecorder);
        // With a wrong password the failure shows on the channel, after TK_start, not on the
        // session.
        wrong.TK_connect("UID-1", "admin", "not-the-password");
        wrong.TK_start(0);
        await("wrong password", () -> wrongRecorder.has("channel:0:" + Camera.CONNECTION_STATE_WRONG_PASSWORD));
        assertFalse(wrong.TK_isChannelConnected(0));
        wrong.TK_disconnect();
    }

    @Test
    public void aDroppedSessionIsReported() throws InterruptedException {
        SdkTestSupport.Recorder recorder = SdkTestSupport.connect(camera, "UID-1", "secret");
        // Dropping the device's sessions must reach the listener as a failed connect.
        VirtualCamera.find("UID-1").dropSessions();
        await("drop reported", () -> recorder.has("session:" + Camera.CONNECTION_STATE_CONNECT_FAILED));
        assertFalse(camera.TK_isSessionConnected());
    }

    @Test
    public void ioctrlGoesBothWays() throws InterruptedException {
        SdkTestSupport.Recorder recorder = SdkTestSupport.connect(camera, "UID-1", "secret");
        VirtualCamera device = VirtualCamera.find("UID-1");

        // The payload must reach the device unchanged; the device's 0x321 reply must reach the
        // listener with its bytes.
        camera.TK_sendIOCtrlToChannel(0, 0x320, new byte[]{1, 2, 3});
        VirtualCamera.Message sent = device.awaitIOCtrl(0x320, 0, 5000);
        assertNotNull(sent);
        assertArrayEquals(new byte[]{1, 2, 3}, sent.data);

        device.sendIOCtrl(0, 0x321, new byte[]{9, 8});
        await("reply", () -> recorder.has("ioctrl:0:" + 0x321));
        assertArrayEquals(new byte[]{9, 8}, recorder.ioctrlData.get(0));

        // The device sends 912 and the Camera must answer 913 with the same 8 bytes, with nothing
        // done by the test.
        device.sendIOCtrl(0, 912, new byte[]{0, 0, 0, 0, 5, 0, 0, 0});
        VirtualCamera.Message flow = device.awaitIOCtrl(913, 0, 5000);
        assertNotNull(flow);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 5, 0, 0, 0}, flow.data);
    }

    @Test
    public void removeAllCmdDropsQueuedCommands() throws InterruptedException {
        // Offline, so the session never comes up and a command sent to the channel stays queued.
        VirtualCamera.find("UID-1").setOnline(false);
        camera.TK_connect("UID-1", "admin", "secret");
        camera.TK_start(0);
        await("channel created", () -> camera.TK_getAVChannelCount() == 1);
        camera.TK_sendIOCtrlToChannel(0, 0x500, new byte[4]);
        assertFalse(camera.getmAVChannels().get(0).getIOCtrlQueue().isEmpty());
        camera.TK_removeAllCmd();
        assertTrue(camera.getmAVChannels().get(0).getIOCtrlQueue().isEmpty());
    }

    @Test
    public void jsonCommandIsAnswered() throws InterruptedException {
        SdkTestSupport.Recorder recorder = SdkTestSupport.connect(camera, "UID-1", "secret");
        VirtualCamera device = VirtualCamera.find("UID-1");
        // The reply is set before the request goes out; the recorder gets "json:func:reply:0".
        device.sendJsonReply("{\"ok\":1}");
        camera.TK_sendJsonIOCtrlToChannel(0, "getInfo", new String[]{"a"}, 1);
        await("json answer", () -> recorder.has("json:getInfo:{\"ok\":1}:0"));
        // The request is sent as JSON with func and args keys.
        assertEquals("{\"func\":\"getInfo\",\"args\":[\"a\"]}", device.jsonRequests().get(0));
    }

    @Test
    public void lanSearchListsOnlineCameras() {
        // Offline cameras are left out, so only UID-1 is found.
        VirtualCamera.add("UID-OFF", "x").setOnline(false);
        st_LanSearchInfo[] found = Camera.SearchLAN();
        assertEquals(1, found.length);
        assertEquals("UID-1", new String(found[0].UID));
    }

    @Test
    public void changeAuthkeyReturnsTheCamerasKey() throws InterruptedException {
        // TK_changeAuthkey returns the device's key; once the device's password no longer matches,
        // the change is refused and getAuthKey still gives the earlier key.
        VirtualCamera.find("UID-1").authKey = "KEY12345";
        SdkTestSupport.connect(camera, "UID-1", "secret");
        assertEquals("KEY12345", camera.TK_changeAuthkey(0));
        VirtualCamera.find("UID-1").password = "changed";
        camera.TK_changeAuthkey(0);
        assertEquals("a refused change keeps the key", "KEY12345", camera.getAuthKey());
    }
}
