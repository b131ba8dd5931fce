/*
 * Checks local MP4 recording of a live show with and without audio. setUp connects a virtual
 * camera, starts show on channel 0 with no monitor, and waits until the recorder listener has seen
 * a decoded 160x120 frame. MuxerLog replaces Robolectric's MediaMuxer shadow so that each track's
 * format values and sample bytes are kept for the assertions. Tests start recording through
 * record, which keeps feeding frames while the start call runs, then stream once more, stop, and
 * inspect both the file bytes and what the muxer received.
 */
package com.tutk.IOTC;

import android.media.MediaMuxer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.tutk.IOTC.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Recording the live stream while the app's kind of show runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingTest.MuxerLog.class)
public class RecordingTest {
    /** Robolectric's muxer, keeping what the recorder hands it: each track's format and samples. */
    @Implements(MediaMuxer.class)
    public static class MuxerLog extends ShadowMediaMuxer {
        /**
         * Static because the native muxer hooks are static; setUp clears both maps so each test
         * sees only its own tracks.
         */
        static final Map<Integer, List<Object>> formats = new ConcurrentHashMap<>();
        static final Map<Integer, List<byte[]>> samples = new ConcurrentHashMap<>();

        @Implementation
        protected static int nativeAddTrack(long muxer, String[] keys, Object[] values) {
            // Delegates first to get the track index, then stores the format values (the keys are
            // dropped) and a fresh sample list under that index.
            int track = ShadowMediaMuxer.nativeAddTrack(muxer, keys, values);
            formats.put(track, Arrays.asList(values));
            samples.put(track, new CopyOnWriteArrayList<>());
            return track;
        }

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long time, int flags) {
            // Copies size bytes starting at offset through a duplicate, so the caller's buffer
            // position is untouched when the real shadow write runs next.
            byte[] sample = new byte[size];
            ByteBuffer view = buffer.duplicate();
            view.position(offset);
            view.get(sample);
            samples.get(track).add(sample);
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, time, flags);
        }
    }

    private final Camera camera = new Camera();
    private VirtualCamera device;
    /**
     * Advanced by 100 for each video frame, and the same value is given to that frame's audio.
     */
    private int timestamp;

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.initSdk();
        MuxerLog.formats.clear();
        MuxerLog.samples.clear();
        device = VirtualCamera.add("UID-REC", "pw");
        SdkTestSupport.Recorder recorder = SdkTestSupport.connect(camera, "UID-REC", "pw");
        // With the flag set, show runs with no monitor attached; decoding is confirmed through the
        // listener's frame event instead.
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
        // Runs start on a pool thread and streams from this thread until it returns or 10 s pass.
        // get then waits at most 1 s more and throws TimeoutException if start still has not
        // returned.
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
                // When audio is on, each video frame is paired with one audio frame holding
                // AudioTest.tone(320), stamped with the same timestamp.
                device.sendAudioFrame(0, AVIOCTRLDEFs.SFrameInfo.parseContent((short) 140, (byte) 2, (byte) 0, (byte) 0, timestamp), AudioTest.tone(320));
            }
            Thread.sleep(20);
        }
    }

    /**
     * Plain substring search: contains({1, 2, 3, 4}, {3, 4}) tries i = 0, 1 and 2, and matches at
     * 2. An empty part matches at i = 0.
     */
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
        // Listening is started before recording, so the recording runs while audio is already
        // flowing.
        camera.TK_startSoundToPhone(0, true);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "withAudio.mp4");
        assertTrue(record(() -> camera.TK_startRecordingForChannel(file.getPath(), true, 0, 0), true));
        sendStream(true);
        Thread.sleep(300);
        assertTrue(camera.TK_stopRecording(0));

        // Bytes of the third stream frame must appear somewhere in the written MP4.
        assertTrue("video samples", contains(Files.readAllBytes(file.toPath()), VideoStream.frames().get(2)));
        assertEquals("a video and an audio track", 2, MuxerLog.formats.size());
        // Track order is not assumed; the audio track is whichever one has the AAC MIME type among
        // its format values.
        int audio = MuxerLog.formats.get(0).contains("audio/mp4a-latm") ? 0 : 1;
        assertTrue("mono AAC-LC at 44100 Hz", MuxerLog.formats.get(audio).containsAll(Arrays.asList("audio/mp4a-latm", 44100, ByteBuffer.wrap(new byte[]{0x12, 0x08}))));
        assertFalse("AAC samples", MuxerLog.samples.get(audio).isEmpty());
        for (byte[] sample : MuxerLog.samples.get(audio)) {
            // Rejects any sample that begins with 0xFF followed by a byte whose high nibble is
            // 0xF, which is the ADTS sync pattern.
            assertFalse("raw AAC, without an ADTS header", sample.length > 1 && sample[0] == (byte) 0xFF && (sample[1] & 0xF0) == 0xF0);
        }
    }

    @Test
    public void recordsVideoWithoutAudio() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "videoOnly.mp4");
        assertTrue(record(() -> camera.TK_startRecordingWithoutAudio(file.getPath(), false, 0, 0), false));
        sendStream(false);
        Thread.sleep(300);
        assertTrue(camera.TK_stopRecording(0));
        assertTrue(contains(Files.readAllBytes(file.toPath()), VideoStream.frames().get(3)));
        assertEquals("only a video track", 1, MuxerLog.formats.size());
        // After stop, the channel's local recording must report that it is no longer recording.
        assertFalse(camera.getmAVChannels().get(0).mLocalRecording.isRecording());
    }
}
