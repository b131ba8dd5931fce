/*
 * Exercises hardware H.264 decoding and touch handling on three monitor views, using Robolectric's
 * shadowed MediaCodec in place of a real decoder. setUp registers a fake AVC decoder that counts
 * each buffer it processes, then starts the SDK, adds a virtual camera and connects to it on
 * channel 0. Each test then builds a monitor, gives it a surface by calling the surface callbacks
 * directly, attaches the camera and streams frames until the counter shows decoding. The gesture
 * helpers feed synthetic MotionEvents, and assertPtzLeftThenStop checks the IO controls the
 * virtual camera receives. Monitor callbacks land in monitorEvents, which the test thread polls
 * with await.
 */
package com.tutk.IOTC;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.tutk.IOTC.camera.InterfaceCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.tutk.IOTC.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hardware decoding, on Android's MediaCodec as Robolectric gives it, and the monitors' touch. */
@RunWith(RobolectricTestRunner.class)
public class HardwareDecodeTest {
    private final Camera camera = new Camera();
    /**
     * Counts the fake decoder's invocations; streamUntilDecoded reads it from the test thread
     * while codec threads increment it, hence the atomic.
     */
    private final AtomicInteger decoded = new AtomicInteger();
    /**
     * Copy-on-write, so the test thread can scan the list while listener callbacks from other
     * threads append to it.
     */
    private final List<String> monitorEvents = new CopyOnWriteArrayList<>();
    private VirtualCamera device;
    private Activity activity;

    @Before
    public void setUp() throws InterruptedException {
        // The device's H.264 decoder: it takes each frame and gives a picture.
        ShadowMediaCodec.CodecConfig decoder = new ShadowMediaCodec.CodecConfig(200000, 200000, (in, out) -> {
            decoded.incrementAndGet();
            out.put(new byte[Math.min(out.remaining(), 160 * 120 * 3 / 2)]);
        });
        // The same decoder is registered under both the MIME type and the codec name, so it is
        // found whether the code creates it by type or by name.
        ShadowMediaCodec.addDecoder("video/avc", decoder);
        ShadowMediaCodec.addDecoder("test.avc.decoder", decoder);
        MediaFormat caps = MediaFormat.createVideoFormat("video/avc", 1920, 1088);
        // Makes MediaCodecList report a non-encoder AVC codec with the flexible YUV 4:2:0 colour
        // format, up to 1920x1088, and an empty profile-level list.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(false)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // initSdk clears all virtual cameras, so it must run before the device is added; connect
        // then waits until channel 0 is up.
        SdkTestSupport.initSdk();
        device = VirtualCamera.add("UID-HW", "pw");
        SdkTestSupport.connect(camera, "UID-HW", "pw");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        camera.TK_disconnect();
    }

    /**
     * Shared by the two MediaCodec monitor tests; each callback appends a fixed tag that the
     * assertions look for.
     */
    private final MediaCodecListener codecListener = new MediaCodecListener() {
        @Override
        public void monitorIsReady() {
            monitorEvents.add("ready");
        }

        @Override
        public void Unavailable() {
            monitorEvents.add("unavailable");
        }

        @Override
        public void zoomSurface(float scale) {
            monitorEvents.add("zoom");
        }
    };

    /**
     * Sends the stream once, then replays every frame each 200 ms until the decoder has run at
     * least twice, or until 10 s have passed. The final assertion fails on timeout.
     */
    private void streamUntilDecoded() throws Exception {
        VideoStream.send(device, 0);
        long end = System.currentTimeMillis() + 10000;
        while (decoded.get() < 2 && System.currentTimeMillis() < end) {
            for (byte[] frame : VideoStream.frames()) {
                device.sendVideoFrame(0, VideoStream.info(78, VideoStream.isKeyFrame(frame), 0), frame);
            }
            Thread.sleep(200);
        }
        assertTrue("frames decoded on MediaCodec", decoded.get() >= 2);
    }

    /**
     * Builds a MotionEvent with one finger per (x, y) pair, so touch(t, t, ACTION_DOWN, 60, 100)
     * is a single pointer at (60, 100); a trailing odd value is dropped by the integer division.
     * Pointer ids equal their index.
     */
    private static MotionEvent touch(long downTime, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The trailing arguments set metaState, buttonState, x and y precision of 1, deviceId,
        // edgeFlags, source and flags.
        return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers moving apart from the view's middle. */
    static void pinchOut(View view) {
        // The fingers start 200 px apart at x = 60 and x = 260. Each of the five moves widens the
        // gap by 20 px, so it ends 300 px apart at 10 and 310. Pointer index 1 is shifted into the
        // action for the second finger's down and up.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 60, 100));
        view.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 100, 260, 100));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(touch(t, t + 10 + 40 * i, MotionEvent.ACTION_MOVE, 60 - 10 * i, 100, 260 + 10 * i, 100));
        }
        view.dispatchTouchEvent(touch(t, t + 260, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 310, 100));
        view.dispatchTouchEvent(touch(t, t + 270, MotionEvent.ACTION_UP, 10, 100));
    }

    /** One finger swiped quickly to the left. */
    static void flingLeft(View view) {
        // The finger starts at x = 300 and moves 60 px every 10 ms, reaching 60 at t + 40. It
        // lifts at 40 at t + 50, covering 260 px in 50 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 300, 100));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(touch(t, t + 10 * i, MotionEvent.ACTION_MOVE, 300 - 60 * i, 100));
        }
        view.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 40, 100));
    }

    /**
     * Waits up to 5 s for each IO control of type 4097. The first must carry 6 in its first data
     * byte and the second must carry 0.
     */
    private void assertPtzLeftThenStop() throws InterruptedException {
        VirtualCamera.Message move = device.awaitIOCtrl(4097, 0, 5000);
        assertNotNull("PTZ command", move);
        assertEquals(6, move.data[0]);
        // Advances Robolectric's paused main looper by 1.6 s, so that main-thread work posted with
        // a delay up to that long runs before the stop command is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        VirtualCamera.Message stop = device.awaitIOCtrl(4097, 1, 5000);
        assertNotNull("PTZ stop", stop);
        assertEquals(0, stop.data[0]);
    }

    /** The monitor shows the camera's stream; a fling turns the camera, a pinch zooms. */
    private void assertShowsTurnsAndZooms(View monitor) throws Exception {
        // The order matters: show starts, frames must be decoded, and the ready callback must
        // arrive before the gestures are sent.
        camera.TK_startShow(0, true, false, false);
        streamUntilDecoded();
        await("shown", () -> monitorEvents.contains("ready"));
        flingLeft(monitor);
        assertPtzLeftThenStop();
        pinchOut(monitor);
    }

    @Test
    public void hardwareShowDecodesOnMediaCodec() throws Exception {
        // Restarted, the channel has an AV index other than its number.
        camera.TK_stop(0);
        camera.TK_start(0);
        await("channel restarted", () -> camera.TK_isChannelConnected(0));
        VideoMonitor monitor = new VideoMonitor(activity);
        monitor.TK_setMonitorListener(new InterfaceCtrl.SimpleMonitorListener() {
            @Override
            public void monitorIsReady(int channel, boolean software) {
                monitorEvents.add("ready:" + software);
            }
        });
        // The TextureView gets a detached SurfaceTexture, and its listener is invoked by hand with
        // a 160x120 size.
        SurfaceTexture texture = new SurfaceTexture(0);
        monitor.setSurfaceTexture(texture);
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 160, 120);
        monitor.TK_attachCamera(camera, 0);
        camera.TK_startShow(0, true, false, false);
        // The start command's IO control of type 511 carries the channel as a little-endian int in
        // its first four bytes, and it must be 0.
        assertEquals("the start command names the channel", 0, Packet.byteArrayToInt_Little(device.awaitIOCtrl(511, 0, 5000).data, 0));
        streamUntilDecoded();
        // "ready:false" means the monitor reported that it is not using software decoding.
        await("hardware decoding reported", () -> monitorEvents.contains("ready:false") && monitor.isStartDecode());
        camera.TK_stopShow(0);
        // Show has stopped once channel 0's MediaCodec receive thread field is cleared.
        await("stopped", () -> camera.getmAVChannels().get(0).threadMediaCodecRecvVideo == null);
    }

    @Test
    public void videoMonitorPinchZoomsAndFlingTurnsTheCamera() throws InterruptedException {
        VideoMonitor monitor = new VideoMonitor(activity);
        List<Float> scales = new CopyOnWriteArrayList<>();
        monitor.TK_setMonitorListener(new InterfaceCtrl.SimpleMonitorListener() {
            @Override
            public void returnScaleLevel(float scale) {
                scales.add(scale);
            }
        });
        // Gives the view a 320x200 frame without a parent. No show is started, yet the fling must
        // still produce the camera commands.
        monitor.layout(0, 0, 320, 200);
        monitor.TK_attachCamera(camera, 0);
        flingLeft(monitor);
        assertPtzLeftThenStop();
        pinchOut(monitor);
        // Only the last reported scale is checked; after the pinch it must be above 1.
        assertTrue("zoomed in", !scales.isEmpty() && scales.get(scales.size() - 1) > 1f);
    }

    @Test
    public void mediaCodecMonitorShowsPinchesAndTurns() throws Exception {
        MediaCodecMonitor monitor = new MediaCodecMonitor(activity, null);
        // The parent supplies LinearLayout params of 320x200; the check below expects the pinch to
        // widen them past 320.
        LinearLayout parent = new LinearLayout(activity);
        parent.addView(monitor, new LinearLayout.LayoutParams(320, 200));
        parent.layout(0, 0, 320, 200);
        monitor.setMediaCodecListener(codecListener);
        // The surface callback is called by hand with the view's size.
        monitor.surfaceChanged(monitor.getHolder(), 0, 320, 200);
        long t = SystemClock.uptimeMillis();
        // A tap: down and up at the same point, 50 ms apart.
        monitor.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100));
        monitor.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 100, 100));
        // Runs resetCodec on a pool thread and waits at most 5 s, failing with a TimeoutException
        // if it does not return.
        CompletableFuture.runAsync(monitor::resetCodec).get(5, TimeUnit.SECONDS);
        monitor.attachCamera(camera, 0);
        assertShowsTurnsAndZooms(monitor);
        assertTrue(monitorEvents.contains("zoom"));
        assertTrue(monitor.getLayoutParams().width > 320);
        monitor.deattachCamera();
        camera.TK_stopShow(0);
    }

    @Test
    public void newMediaCodecMonitorShowsPinchesAndTurns() throws Exception {
        NewMediaCodecMonitor monitor = new NewMediaCodecMonitor(activity, null);
        // Adding the monitor to a parent gives it layout params before the touch tests run.
        new LinearLayout(activity).addView(monitor);
        monitor.layout(0, 0, 320, 200);
        monitor.setMediaCodecListener(codecListener);
        SurfaceTexture texture = new SurfaceTexture(0);
        monitor.setSurfaceTexture(texture);
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 320, 200);
        monitor.attachCamera(camera, 0);
        assertShowsTurnsAndZooms(monitor);
        // After the pinch, the monitor's own scale must exceed 1.
        assertTrue(monitor.getScale() > 1f);
        monitor.deattachCamera();
        camera.TK_stopShow(0);
    }
}
