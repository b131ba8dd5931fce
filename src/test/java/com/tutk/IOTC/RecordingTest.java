package com.tutk.IOTC;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.tutk.IOTC.SdkTestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Recording the live stream while the app's kind of show runs. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Camera camera = new Camera();
    private VirtualCamera device;
    private int timestamp;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initSdk();
        com.tutk.utils.LogUtils.setDebugMode(true);
        device = VirtualCamera.add("UID-REC", "pw");
        SdkTestSupport.Recorder recorder = SdkTestSupport.connect(camera, "UID-REC", "pw");
        camera.setNoMonitorFlag(true);
        camera.TK_startShow(0, true, true, false);
        VideoStream.send(device, 0);
        await("decoded", () -> recorder.has("frame:160x120"));
    }

    @After
    public void tearDown() {
        camera.TK_disconnect();
    }

    /** Keeps the camera streaming until the recording has started. */
    private boolean record(Supplier<Boolean> start, boolean withAudio) throws Exception {
        CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(start);
        long end = System.currentTimeMillis() + 10000;
        while (!started.isDone() && System.currentTimeMillis() < end) {
            sendStream(withAudio);
        }
        return started.get(1, TimeUnit.SECONDS);
    }

    private void sendStream(boolean withAudio) throws Exception {
        for (byte[] frame : VideoStream.frames()) {
            device.sendVideoFrame(0, VideoStream.info(78, VideoStream.isKeyFrame(frame), timestamp += 100), frame);
            if (withAudio) {
                device.sendAudioFrame(0, AVIOCTRLDEFs.SFrameInfo.parseContent((short) 140, (byte) (2 | (3 << 2)), (byte) 0, (byte) 0, timestamp), AudioTest.tone(320));
            }
            Thread.sleep(20);
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    @Test
    public void recordsVideoAndAudioWhileListening() throws Exception {
        camera.TK_startSoundToPhone(0, true);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "withAudio.mp4");
        assertTrue(record(() -> camera.TK_startRecordingForChannel(file.getPath(), true, 0, 0), true));
        sendStream(true);
        Thread.sleep(300);
        assertTrue(camera.TK_stopRecording(0));

        byte[] written = Files.readAllBytes(file.toPath());
        assertTrue("video samples", contains(written, VideoStream.frames().get(2)));
        assertFalse("raw AAC samples, without ADTS headers", contains(written, new byte[]{(byte) 0xFF, (byte) 0xF1}));
        assertTrue("an audio track", ShadowLog.getLogsForTag("Mp4Helper").stream().anyMatch(item -> item.msg.startsWith("initAudioFormat audioSampleRate = 8000")));
    }

    @Test
    public void recordsVideoWithoutAudio() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "videoOnly.mp4");
        assertTrue(record(() -> camera.TK_startRecordingWithoutAudio(file.getPath(), false, 0, 0), false));
        sendStream(false);
        Thread.sleep(300);
        assertTrue(camera.TK_stopRecording(0));
        assertTrue(contains(Files.readAllBytes(file.toPath()), VideoStream.frames().get(3)));
        assertFalse(camera.getmAVChannels().get(0).mLocalRecording.isRecording());
    }
}
