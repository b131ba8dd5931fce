package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.IOTCameraProvider;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** What the tests share: the SDK set up as after an accepted licence, and a recording listener. */
public class SdkTestSupport {

    /**
     * Creates the app's content provider, as Android does at start, and initialises the native
     * stand-in directly, as initSdk does once a licence is accepted.
     */
    public static void initSdk() {
        // Set up before any SDK call, as Android creates content providers before app code runs.
        Robolectric.setupContentProvider(IOTCameraProvider.class);
        // Virtual cameras kept from earlier tests are dropped, so each test adds its own after
        // this call.
        VirtualCamera.removeAll();
        IOTCAPIs.IOTC_Initialize2(10000);
        AVAPIs.avInitialize(64);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 10 s. The condition is checked once more after the loop,
        // so one that turns true at the deadline still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Connects the camera and starts channel 0, waiting until both are up. */
    public static Recorder connect(Camera camera, String uid, String password) throws InterruptedException {
        Recorder recorder = new Recorder();
        // Registered before connecting, so the session and channel callbacks are recorded.
        camera.TK_registerIOTCListener(recorder);
        camera.TK_connect(uid, "admin", password);
        camera.TK_start(0);
        await("channel connected", () -> camera.TK_isChannelConnected(0));
        return recorder;
    }

    /** Keeps every callback, in order, as "name:args". */
    public static class Recorder extends InterfaceCtrl.SimpleIRegisterIOTCListener {
        /**
         * Copy-on-write, because SDK threads add events while the test thread reads them.
         */
        public final List<String> events = new CopyOnWriteArrayList<>();
        public final List<byte[]> ioctrlData = new CopyOnWriteArrayList<>();

        @Override
        public void receiveSessionInfo(Camera camera, int resultCode) {
            events.add("session:" + resultCode);
        }

        @Override
        public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
            events.add("channel:" + avChannel + ":" + resultCode);
        }

        @Override
        public void receiveIOCtrlData(Camera camera, int avChannel, int type, byte[] data) {
            events.add("ioctrl:" + avChannel + ":" + type);
            ioctrlData.add(data);
        }

        @Override
        public void receiveJsonIOCtrlData(Camera camera, int avChannel, String command, String[] json, int length, int result) {
            // Only the first JSON string is kept; json must be non-null and non-empty.
            events.add("json:" + command + ":" + json[0] + ":" + result);
        }

        @Override
        public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int total, int lost) {
            events.add("frameInfo:" + frameRate);
        }

        @Override
        public void receiveFrameData(Camera camera, int avChannel, int width, int height, boolean isIFrame) {
            events.add("frame:" + width + "x" + height);
        }

        public boolean has(String event) {
            return events.contains(event);
        }
    }
}
