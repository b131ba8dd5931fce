/*
 * Drives DeviceModule and the TutkCameraView view manager as JavaScript would, through a JsSide,
 * against VirtualCamera devices. The tests check the events sent back to JavaScript and the I/O
 * control messages each device received. Most tests first bring a view to a connected state with
 * connectedView, then issue commands. They answer the device's requests with sendIOCtrl, building
 * reply bodies with temperatureReply or otaReply. setUp resets the view's static timestamps and
 * starts the app. tearDown drops every view and removes from TutkCameraHolder each uid the tests
 * use.
 */
package com.tutk.kalay1;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.facebook.react.bridge.JavaOnlyMap;
import com.lib.DeviceModule;
import com.tutk.IOTC.AVChannel;
import com.tutk.IOTC.Packet;
import com.tutk.IOTC.SdkTestSupport;
import com.tutk.IOTC.VideoMonitor;
import com.tutk.IOTC.VideoStream;
import com.tutk.IOTC.VirtualCamera;
import com.tutk.kalay1.viewerManager.TutkCameraView;
import com.tutk.tutk.camera.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs JavaScript asks of DeviceModule and the TutkCameraView component. */
@RunWith(RobolectricTestRunner.class)
public class JsJobsTest {
    private static final String VIEW = "TutkCameraView";
    private JsSide js;

    @Before
    public void setUp() throws Exception {
        // A new process: the view's shared timestamps start from zero.
        for (String name : new String[]{"lastConnectedTime", "lastGetTempTime"}) {
            // Both fields are static, hence setLong on null; setAccessible lets the write work
            // whatever their access.
            Field field = TutkCameraView.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
        js = new JsSide();
    }

    @After
    public void tearDown() {
        js.close();
        // Each uid used below must appear in this list for its camera to be removed after the
        // test.
        for (String uid : new String[]{"UID-CLOSE", "UID-JS", "UID-PW", "UID-NONE", "UID-OFF", "UID-PLAY", "UID-TEMP", "UID-OTA", "UID-DROP"}) {
            TutkCameraHolder.onCameraRemoved(uid);
        }
    }

    private static String status(JavaOnlyMap event) {
        // Formats a change as previous>new, e.g. preStatus 1 and status 2 give 1>2.
        return event.getInt("preStatus") + ">" + event.getInt("status");
    }

    private View connectedView(String uid) throws InterruptedException {
        VirtualCamera.add(uid, "pw");
        View view = js.createView(VIEW);
        js.setProps(VIEW, view, "deviceInfo", JavaOnlyMap.of("uid", uid, "password", "pw"));
        // Status 3 is the value these tests treat as connected.
        js.await("connected", () -> js.events("onChangeStatus").stream().anyMatch(e -> e.getInt("status") == 3));
        // The view asks for the video mode (0x372) once it has handled the channel's connected
        // report, so no late report restarts the stream after the test goes on.
        VirtualCamera device = VirtualCamera.find(uid);
        js.await("channel", () -> device.receivedIOCtrl().stream().anyMatch(m -> m.type == 0x372));
        return view;
    }

    @Test
    public void deviceModuleOpensWifiSettingsAndSwitchesFullScreen() {
        DeviceModule module = (DeviceModule) js.module("DeviceModule");
        module.openWifiManage();
        // openWifiManage must start an activity with the Wi-Fi settings action; Robolectric
        // records the intent instead of launching it.
        Intent started = shadowOf(js.controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());

        View decor = js.controller.get().getWindow().getDecorView();
        module.enterFullScreen();
        // Idling runs any work the module posted to the main thread before the flags are read.
        js.idle();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        module.exitFullScreen();
        js.idle();
        // Leaving full screen must clear every flag except SYSTEM_UI_FLAG_LAYOUT_STABLE.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, decor.getSystemUiVisibility());
    }

    @Test
    public void closeCameraDropsTheViewsCamera() throws InterruptedException {
        connectedView("UID-CLOSE");
        MyCamera camera = TutkCameraHolder.getCamera("UID-CLOSE");
        ((DeviceModule) js.module("DeviceModule")).closeCamera("UID-CLOSE");
        assertNull(TutkCameraHolder.getCamera("UID-CLOSE"));
        SdkTestSupport.await("disconnected", () -> !camera.TK_isSessionConnected());
        assertEquals(0, camera.getmAVChannels().size());
        int reported = js.events("onChangeStatus").size();
        // Reconnecting the same camera object must add no onChangeStatus event, which shows the
        // view's listener was removed.
        camera.TK_connect("UID-CLOSE", "admin", "pw");
        SdkTestSupport.await("connected again", camera::TK_isSessionConnected);
        assertEquals("the view no longer listens", reported, js.events("onChangeStatus").size());
        camera.TK_disconnect();
    }

    @Test
    public void deviceInfoConnectsAndReportsStatus() throws InterruptedException {
        View view = js.createView(VIEW);
        // Commands sent before any deviceInfo must not fail, and checkConnStatus yields no event.
        js.command(VIEW, view, "startPlayer");
        js.command(VIEW, view, "checkConnStatus");
        assertTrue("no status before any deviceInfo", js.events("checkConnStatus").isEmpty());
        // A deviceInfo without a password creates no camera.
        js.setProps(VIEW, view, "deviceInfo", JavaOnlyMap.of("uid", "UID-JS"));
        assertNull(TutkCameraHolder.getCamera("UID-JS"));

        VirtualCamera.add("UID-JS", "pw");
        js.setProps(VIEW, view, "deviceInfo", JavaOnlyMap.of("uid", "UID-JS", "password", "pw"));
        js.await("connected", () -> js.events("onChangeStatus").size() >= 2);
        List<JavaOnlyMap> changes = js.events("onChangeStatus");
        // The first two changes must be 1>2 and then 2>3.
        assertEquals("1>2", status(changes.get(0)));
        assertEquals("2>3", status(changes.get(1)));
        js.command(VIEW, view, "checkConnStatus");
        assertEquals("online", js.events("checkConnStatus").get(0).getString("status"));

        MyCamera camera = TutkCameraHolder.getCamera("UID-JS");
        js.await("channel started", () -> camera.TK_isChannelConnected(0));
        // Once channel 0 is up, disConnect must end the session and reConnect must bring it back
        // on the same camera object.
        js.command(VIEW, view, "disConnect");
        SdkTestSupport.await("disconnected", () -> !camera.TK_isSessionConnected());
        js.command(VIEW, view, "reConnect");
        SdkTestSupport.await("reconnected", camera::TK_isSessionConnected);
    }

    @Test
    public void failedConnectionsAreReported() throws InterruptedException {
        VirtualCamera.add("UID-PW", "pw");
        View view = js.createView(VIEW);
        js.setProps(VIEW, view, "deviceInfo", JavaOnlyMap.of("uid", "UID-PW", "password", "wrong"));
        // Status -1 marks the wrong password, and checkConnStatus then reports wrongPassword.
        js.await("wrong password", () -> js.events("onChangeStatus").stream().anyMatch(e -> e.getInt("status") == -1));
        js.command(VIEW, view, "checkConnStatus");
        assertEquals("wrongPassword", js.events("checkConnStatus").get(0).getString("status"));

        // No VirtualCamera is registered for UID-NONE, which must yield status 5.
        js.setProps(VIEW, view, "deviceInfo", JavaOnlyMap.of("uid", "UID-NONE", "password", "pw"));
        js.await("unknown device", () -> js.events("onChangeStatus").stream().anyMatch(e -> e.getInt("status") == 5));

        // A registered but offline device must yield status 0 and connectFail; get(1) is used
        // because this is the second checkConnStatus reply.
        VirtualCamera.add("UID-OFF", "pw").setOnline(false);
        js.setProps(VIEW, view, "deviceInfo", JavaOnlyMap.of("uid", "UID-OFF", "password", "pw"));
        js.await("connect failed", () -> js.events("onChangeStatus").stream().anyMatch(e -> e.getInt("status") == 0));
        js.command(VIEW, view, "checkConnStatus");
        assertEquals("connectFail", js.events("checkConnStatus").get(1).getString("status"));
    }

    @Test
    public void playerShowsTheCamerasVideo() throws Exception {
        View view = connectedView("UID-PLAY");
        MyCamera camera = TutkCameraHolder.getCamera("UID-PLAY");
        VirtualCamera device = VirtualCamera.find("UID-PLAY");
        SdkTestSupport.Recorder frames = new SdkTestSupport.Recorder();
        camera.TK_registerIOTCListener(frames);

        js.command(VIEW, view, "startPlayer");
        AVChannel av = camera.getmAVChannels().get(0);
        // startPlayer must bind the view itself to channel 0 as its texture view.
        assertSame(view, av.getmTextureView());
        VideoStream.send(device, 0);
        SdkTestSupport.await("shown", () -> frames.has("frame:160x120"));
        assertTrue("the view's monitor gets the frames", ((VideoMonitor) view).isStartDecode());
        // The device must also get a request of type 0x320 within five seconds of the player
        // starting.
        assertNotNull(device.awaitIOCtrl(0x320, 0, 5000));

        js.command(VIEW, view, "stopPlayer");
        // stopPlayer must end the channel's receive and decode threads.
        SdkTestSupport.await("stopped", () -> av.threadRecvVideo == null && av.threadDecVideo == null);
    }

    private static byte[] temperatureReply(int cmd, int on, int set, int current) {
        // Five little-endian ints go at offsets 0, 4, 8, 12 and 16: a leading 0, then cmd, on, set
        // and current. For (0, 1, 24, 22), bytes 12 to 15 hold 24 and bytes 16 to 19 hold 22.
        byte[] data = new byte[20];
        int[] values = {0, cmd, on, set, current};
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, data, 4 * i, 4);
        }
        return data;
    }

    @Test
    public void temperatureRequestsAndReplies() throws InterruptedException {
        View view = connectedView("UID-TEMP");
        VirtualCamera device = VirtualCamera.find("UID-TEMP");

        js.command(VIEW, view, "templateGet");
        // Two templateGet calls in a row; the first 0x5068 request must carry command 0 at offset
        // 4.
        js.command(VIEW, view, "templateGet");
        VirtualCamera.Message get = device.awaitIOCtrl(0x5068, 0, 5000);
        assertEquals(0, Packet.byteArrayToInt_Little(get.data, 4));
        device.sendIOCtrl(0, 0x5069, temperatureReply(0, 1, 24, 22));
        // The 0x5069 reply's set value becomes set_temperature, and its current value becomes
        // get_temperature.
        js.await("temperature", () -> js.events("onTempChange").size() == 1);
        JavaOnlyMap reading = js.events("onTempChange").get(0);
        assertEquals(24, reading.getInt("set_temperature"));
        assertEquals(22, reading.getInt("get_temperature"));

        // templateSet(1, 26) must send command 1, with on as 1 at offset 8 and 26 at offset 12.
        js.command(VIEW, view, "templateSet", 1, 26);
        VirtualCamera.Message set = device.awaitIOCtrl(0x5068, 1, 5000);
        assertNotNull(set);
        assertEquals(1, Packet.byteArrayToInt_Little(set.data, 4));
        assertEquals(1, Packet.byteArrayToInt_Little(set.data, 8));
        assertEquals(26, Packet.byteArrayToInt_Little(set.data, 12));
        // Only two 0x5068 requests exist in all, the first get and the set, so the second get sent
        // nothing.
        assertEquals("templateGet is throttled", 2, device.receivedIOCtrl().stream().filter(m -> m.type == 0x5068).count());
        device.sendIOCtrl(0, 0x5069, temperatureReply(1, 1, 24, 22));
        js.await("temperature after set", () -> js.events("onTempChange").size() == 2);
        JavaOnlyMap afterSet = js.events("onTempChange").get(1);
        // After a set, set_temperature reports the value the app asked for (26), and
        // actual_device_set_temperature reports the one in the device's reply (24).
        assertEquals(26, afterSet.getInt("set_temperature"));
        assertEquals(24, afterSet.getInt("actual_device_set_temperature"));
    }

    private static byte[] otaReply(int type, int result, String... versions) {
        // Type and result take 8 bytes, plus four 16-byte version slots whenever any versions are
        // given: 8 + 4 * 16 = 72. The strings are copied to offsets 8, 24, 40 and 56, and the rest
        // stays zero.
        byte[] data = new byte[versions.length == 0 ? 8 : 72];
        System.arraycopy(Packet.intToByteArray_Little(type), 0, data, 0, 4);
        System.arraycopy(Packet.intToByteArray_Little(result), 0, data, 4, 4);
        for (int i = 0; i < versions.length; i++) {
            byte[] text = versions[i].getBytes();
            System.arraycopy(text, 0, data, 8 + 16 * i, text.length);
        }
        return data;
    }

    @Test
    public void otaServerVersionCheckAndUpgrade() throws InterruptedException {
        View view = connectedView("UID-OTA");
        VirtualCamera device = VirtualCamera.find("UID-OTA");

        js.command(VIEW, view, "setOTAServer", "ftp://nowhere");
        // The ftp address sends nothing; the first 8262 request must carry the http one, with type
        // 4 at offset 0 and the URL read from offset 8 over up to 128 bytes.
        js.command(VIEW, view, "setOTAServer", "http://ota.local/fw");
        VirtualCamera.Message server = device.awaitIOCtrl(8262, 0, 5000);
        assertEquals(4, Packet.byteArrayToInt_Little(server.data, 0));
        assertEquals("http://ota.local/fw", Packet.byteArrayToString(server.data, 8, 128));
        // Result 0 for the server set must raise onOtaServerSetResult and make the app send a
        // version check, type 0, as the second 8262 request.
        device.sendIOCtrl(0, 8263, otaReply(4, 0));
        js.await("server set", () -> js.events("onOtaServerSetResult").size() == 1);
        VirtualCamera.Message check = device.awaitIOCtrl(8262, 1, 5000);
        assertEquals("a version check follows", 0, Packet.byteArrayToInt_Little(check.data, 0));

        js.command(VIEW, view, "checkOTAVersion");
        // The assertions map the first version slot to curUiVersion and the fourth to
        // latestSysVersion.
        device.sendIOCtrl(0, 8263, otaReply(0, 2, "1.0", "2.0", "1.1", "2.1"));
        js.await("versions", () -> js.events("onVersionCheckResult").size() == 1);
        JavaOnlyMap versions = js.events("onVersionCheckResult").get(0);
        assertEquals("2.1", versions.getString("latestSysVersion"));
        assertEquals("1.0", versions.getString("curUiVersion"));

        js.command(VIEW, view, "otaUpgradeFirmware");
        // The upgrade is the fourth 8262 request, after the server set, the automatic check and
        // checkOTAVersion, and it carries type 2.
        VirtualCamera.Message upgrade = device.awaitIOCtrl(8262, 3, 5000);
        assertEquals(2, Packet.byteArrayToInt_Little(upgrade.data, 0));
        device.sendIOCtrl(0, 8263, otaReply(2, 50, "", "", "", ""));
        js.await("upgrade", () -> js.events("onUpgradeResult").size() == 1);
        // The reply's result of 50 must reach onUpgradeResult unchanged.
        assertEquals(50, js.events("onUpgradeResult").get(0).getInt("result"));
        assertEquals(4, device.receivedIOCtrl().stream().filter(m -> m.type == 8262).count());
    }

    @Test
    public void propsAndDroppingTheView() throws InterruptedException {
        View view = connectedView("UID-DROP");
        // Several props can go in one update; the style width and height become the view's layout
        // params.
        js.setProps(VIEW, view, "userInfo", JavaOnlyMap.of("username", "u", "password", "p", "uid", "UID-DROP"),
                "style", JavaOnlyMap.of("width", 320, "height", 240));
        assertEquals(320, view.getLayoutParams().width);
        assertEquals(240, view.getLayoutParams().height);
        MyCamera camera = TutkCameraHolder.getCamera("UID-DROP");
        // Dropping the view must disconnect its camera.
        js.viewManager(VIEW).onDropViewInstance(view);
        SdkTestSupport.await("disconnected", () -> !camera.TK_isSessionConnected());
    }
}
