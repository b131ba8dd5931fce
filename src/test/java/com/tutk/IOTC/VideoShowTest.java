/*
 * Exercises the SDK's video path against a VirtualCamera registered as UID-V. Each test starts one
 * way of showing channel 0 and has the device send the VideoStream frames. It then polls through
 * await for the Recorder's events, for the decode results gathered in decodes, or for what the
 * device received. setUp must run before every test because it initialises the SDK, adds the
 * device, connects the camera and installs the decode listener. tearDown disconnects the camera
 * after each test.
 */
package com.tutk.IOTC;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;

import com.tutk.IOTC.camera.InterfaceCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static com.tutk.IOTC.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoShowTest {
    private final Camera camera = new Camera();
    private VirtualCamera device;
    private SdkTestSupport.Recorder recorder;
    /**
     * Filled from the decode callback while the test thread polls it, hence a copy-on-write list;
     * each entry reads frameNo:state, e.g. 8:dropped.
     */
    private final List<String> decodes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws InterruptedException {
        SdkTestSupport.initSdk();
        device = VirtualCamera.add("UID-V", "pw");
        recorder = SdkTestSupport.connect(camera, "UID-V", "pw");
        camera.TK_setOnDecodeListener(new InterfaceCtrl.SimpleOnDecodeListener() {
            @Override
            public void onDecodeResult(Camera c, int ch, int frmNo, long ts, boolean success, boolean dropped, boolean isI, boolean soft) {
                // Dropped is checked first, so a frame flagged dropped is recorded as dropped
                // whatever success says; otherwise it is decoded or failed.
                decodes.add(frmNo + ":" + (dropped ? "dropped" : success ? "decoded" : "failed"));
            }
        });
    }

    @After
    public void tearDown() {
        camera.TK_disconnect();
    }

    /** The view as the display hands it its surface. */
    private VideoMonitor attachMonitor() {
        VideoMonitor monitor = new VideoMonitor(RuntimeEnvironment.getApplication());
        monitor.TK_attachCamera(camera, 0);
        SurfaceTexture texture = new SurfaceTexture(0);
        monitor.setSurfaceTexture(texture);
        // Calls the listener directly after setSurfaceTexture, in the order a TextureView reports
        // an available surface, using the stream's 160x120 size.
        monitor.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, VideoStream.WIDTH, VideoStream.HEIGHT);
        return monitor;
    }

    @Test
    public void softwareShowDecodesTheStream() throws Exception {
        attachMonitor();
        camera.TK_startShow(0, true, true, false);
        // Blocks until the device sees the first start request (type 511, count 0), then sends
        // every frame with timestamps 100, 200 and so on.
        VideoStream.send(device, 0);
        await("decoded frames", () -> recorder.has("frame:160x120"));
        // Waits for any frameInfo event other than frameInfo:0.
        await("frame rate", () -> recorder.events.stream().anyMatch(e -> e.startsWith("frameInfo:") && !e.equals("frameInfo:0")));

        // A P-frame sent after a lost frame must be reported as dropped, not failed; the test
        // expects it to carry frame number 8.
        device.loseVideoFrame(0);
        device.sendVideoFrame(0, VideoStream.info(78, false, 900), VideoStream.frames().get(1));
        await("P-frame after a lost frame dropped", () -> decodes.contains("8:dropped"));
        // A frame flagged as key but with a body too short to decode must be reported as failed
        // rather than dropped.
        device.sendVideoFrame(0, VideoStream.info(78, true, 1000), new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
        await("undecodable frame", () -> decodes.contains("9:failed"));

        camera.TK_stopShow(0);
        AVChannel av = camera.getmAVChannels().get(0);
        // Stopping must end both the receive and the decode thread, which the channel shows by
        // nulling their fields, and must send the device a request of type 767.
        await("threads stopped", () -> av.threadRecvVideo == null && av.threadDecVideo == null);
        await("stop command", () -> device.receivedIOCtrl().stream().anyMatch(m -> m.type == 767));
    }

    @Test
    public void yuvAndRgbListenersGetDecodedPictures() throws Exception {
        List<String> pictures = new CopyOnWriteArrayList<>();
        camera.TK_registerYuvListener((c, data, w, h, ts, ch) -> pictures.add("yuv:" + w + "x" + h + ":" + data.length));
        camera.setNoMonitorFlag(true);
        camera.TK_startShowWithYUV(0, true, true, false);
        VideoStream.send(device, 0);
        // One and a half bytes per pixel, as in 4:2:0 layouts: 19200 bytes of luma plus 9600 of
        // chroma give 28800.
        await("yuv picture", () -> pictures.contains("yuv:160x120:" + 160 * 120 * 3 / 2));
        camera.TK_stopShow(0);
        // Waits for the decode thread to end, so the RGB start below begins from a stopped
        // channel.
        await("stopped", () -> camera.getmAVChannels().get(0).threadDecVideo == null);

        camera.TK_registerRgbListener((c, data, w, h, ts, ch, soft) -> pictures.add("rgb:" + w + "x" + h + ":" + data.length));
        camera.setNoMonitorFlag(true);
        camera.TK_startShowWithRGB(0, true, true, false);
        // This is the second start request of the session, so send waits for count 1, not 0.
        VideoStream.send(device, 1);
        // Two bytes per pixel: 160 * 120 * 2 = 38400.
        await("rgb picture", () -> pictures.contains("rgb:160x120:" + 160 * 120 * 2));
    }

    @Test
    public void receivedFramesReachTheListenersUndecoded() throws Exception {
        List<byte[]> raw = new CopyOnWriteArrayList<>();
        camera.TK_registerKYSDKListeners(new InterfaceCtrl.SimpleKYSDKListener() {
            @Override
            public void TK_ReceiveFrameData(Camera c, int ch, byte[] info, byte[] data) {
                raw.add(data);
            }
        });
        camera.TK_startRecvFrame(0, true);
        VideoStream.send(device, 0);
        List<byte[]> frames = VideoStream.frames();
        // Every sent access unit must arrive once and undecoded; the third one is then compared
        // byte for byte.
        await("raw frames", () -> raw.size() == frames.size());
        assertArrayEquals(frames.get(2), raw.get(2));
        camera.TK_stopRecvFrame(0);

        raw.clear();
        camera.setNoMonitorFlag(true);
        camera.TK_startShow(0, true, true, false);
        await("show running", () -> camera.getmAVChannels().get(0).threadRecvVideo != null);
        // Output is turned on only once the receive thread is up; the same frames must then arrive
        // while a decoding show runs, and send uses count 1 because this is the second start
        // request.
        camera.TK_setOutputFrameData(0, true);
        VideoStream.send(device, 1);
        await("raw frames while showing", () -> raw.size() == frames.size());
    }

    @Test
    public void snapshotWritesAPictureOfTheDecodedSize() throws Exception {
        VideoMonitor monitor = attachMonitor();
        camera.TK_startShow(0, true, true, false);
        VideoStream.send(device, 0);
        await("decoded", () -> recorder.has("frame:160x120"));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "snap.jpg");
        // Writes the picture currently shown; inJustDecodeBounds below reads only the JPEG's
        // dimensions, which must match the decoded 160x120.
        assertTrue(camera.TK_setSnapshotByCurrentBitmap(0, file.getPath(), 0));
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), size);
        assertEquals(160, size.outWidth);
        assertEquals(120, size.outHeight);

        File next = new File(RuntimeEnvironment.getApplication().getFilesDir(), "next.jpg");
        // Arms a snapshot of the next frame; a key frame follows so it can be decoded on its own,
        // and the file appearing is what the test waits for.
        camera.TK_setSnapshot(0, next.getPath());
        device.sendVideoFrame(0, VideoStream.info(78, true, 5000), VideoStream.frames().get(0));
        await("snapshot of the next frame", next::exists);
        monitor.TK_deattachCamera();
        // Detaching the monitor must also clear the snapshot callback it had set on the channel.
        assertNull("the monitor's snapshot callback is gone", camera.getmAVChannels().get(0).mIHardSnapshot);
    }

    /** An MJPEG picture the camera sends in three pieces is joined and decoded once. */
    @Test
    public void mjpegPiecesAreJoinedIntoOnePicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // ImageIO builds a 160x120 JPEG in memory from a new, all-black image.
        ImageIO.write(new BufferedImage(VideoStream.WIDTH, VideoStream.HEIGHT, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] picture = jpeg.toByteArray();
        // The last piece takes the remainder, so a 1000-byte picture splits into 333, 333 and 334
        // bytes.
        int third = picture.length / 3;
        camera.setNoMonitorFlag(true);
        camera.TK_startShow(0, true, true, false);
        // Waits for the first start request before any piece is sent.
        assertNotNull(device.awaitIOCtrl(511, 0, 10000));
        // The three pieces share timestamp 100; the fourth send repeats the whole picture at
        // timestamp 200.
        device.sendVideoFrame(0, VideoStream.info(79, true, 100), Arrays.copyOf(picture, third));
        device.sendVideoFrame(0, VideoStream.info(79, true, 100), Arrays.copyOfRange(picture, third, 2 * third));
        device.sendVideoFrame(0, VideoStream.info(79, true, 100), Arrays.copyOfRange(picture, 2 * third, picture.length));
        device.sendVideoFrame(0, VideoStream.info(79, true, 200), picture);
        await("whole picture decoded", () -> decodes.contains("4:decoded"));
        // Exactly two results are expected: one decode for the joined pieces under the third
        // piece's number, and one for the whole picture, with nothing for the first two pieces.
        assertEquals(Arrays.asList("3:decoded", "4:decoded"), decodes);
    }

    @Test
    public void avFilterAppliesToTheRunningShow() throws Exception {
        camera.setNoMonitorFlag(true);
        camera.TK_startShow(0, true, true, false);
        VideoStream.send(device, 0);
        await("decoded", () -> recorder.has("frame:160x120"));
        // scale=80:60 is an FFmpeg filter graph that halves each side of the 160x120 stream.
        camera.TK_startAVFilter(0, "scale=80:60", false);
        // Frames are resent straight to the device without waiting for a start request; each
        // carries timestamp 2000 and its own key-frame flag.
        for (byte[] frame : VideoStream.frames()) {
            device.sendVideoFrame(0, VideoStream.info(78, VideoStream.isKeyFrame(frame), 2000), frame);
        }
        await("filtered frames", () -> recorder.has("frame:80x60"));
    }
}
