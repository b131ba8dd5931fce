/*
 * Robolectric tests of Camera's audio paths against a VirtualCamera registered as "UID-A". Device
 * frames sent as PCM must come out of the speaker, which a shadow AudioTrack listener collects in
 * played. The shadow microphone's samples must reach the device as encoded talk frames. Further
 * tests cover echo cancellation, raw audio listeners and speaker routing. Each test connects
 * before it runs and disconnects afterwards.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.media.AudioManager;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.tutk.IOTC.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private static final int PCM = 140;
    private static final int SPEEX = 141;
    private static final int ADPCM = 139;
    /** 16-bit mono at 8000 Hz: bit 1 and the rate index 3 from bit 2. */
    private static final byte FLAGS_8K_16BIT = 2 | (3 << 2);
    /** How many samples after it is played the speaker's sound reaches the microphone. */
    private static final int ECHO_DELAY = 400;

    private final Camera camera = new Camera();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends every buffer the shadow AudioTrack writes; synchronized because the player thread
     * writes while the test reads.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private VirtualCamera device;

    @Before
    public void setUp() throws InterruptedException {
        SdkTestSupport.initSdk();
        device = VirtualCamera.add("UID-A", "pw");
        SdkTestSupport.connect(camera, "UID-A", "pw");
        ShadowAudioTrack.addAudioDataListener(speaker);
        // Default microphone: each read is filled with size / 2 samples of tone, since size counts
        // bytes at two per sample.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                byte[] tone = tone(size / 2);
                System.arraycopy(tone, 0, buf, offset, size);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        camera.TK_disconnect();
    }

    /** A 400 Hz tone, 16-bit little-endian at 8000 Hz. */
    static byte[] tone(int samples) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            // 8000 / 400 gives a period of 20 samples at amplitude 8000; at i = 5, sin(π/2) = 1
            // gives 8000.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 400 * i / 8000.0));
            // Low byte first, then the high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private byte[] playedBytes() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private void sendAudio(int start, byte[] pcm) throws InterruptedException {
        // start picks which IOCtrl 768 to wait for; the test passes 1 after a stop and a restart.
        // A single PCM frame then follows.
        assertNotNull("audio start command", device.awaitIOCtrl(768, start, 10000));
        device.sendAudioFrame(0, AVIOCTRLDEFs.SFrameInfo.parseContent((short) PCM, FLAGS_8K_16BIT, (byte) 0, (byte) 0, 0), pcm);
    }

    /** Streams audio frames from the camera until the speaker has played some. */
    private void streamUntilPlayed(byte[] pcm) throws InterruptedException {
        sendAudio(0, pcm);
        long end = System.currentTimeMillis() + 10000;
        // Resends the frame every 20 ms until the speaker has played at least one frame's bytes,
        // or 10 s pass.
        while (playedBytes().length < pcm.length && System.currentTimeMillis() < end) {
            device.sendAudioFrame(0, AVIOCTRLDEFs.SFrameInfo.parseContent((short) PCM, FLAGS_8K_16BIT, (byte) 0, (byte) 0, 0), pcm);
            Thread.sleep(20);
        }
        assertTrue("audio played", playedBytes().length >= pcm.length);
    }

    @Test
    public void listeningPlaysTheCamerasAudio() throws InterruptedException {
        camera.TK_startSoundToPhone(0, true);
        byte[] pcm = tone(160);
        streamUntilPlayed(pcm);
        // PCM goes out unchanged, so the first bytes played equal the frame sent.
        assertArrayEquals(pcm, java.util.Arrays.copyOf(playedBytes(), pcm.length));

        camera.TK_stopSoundToPhone(0);
        AVChannel av = camera.getmAVChannels().get(0);
        // All three receive, decode and play threads must be cleared before the stop command is
        // checked.
        await("listening stopped", () -> av.threadRecvAudio == null && av.threadDecodeAudio == null && av.mThreadPlayAudio == null);
        assertNotNull("audio stop command", device.awaitIOCtrl(769, 0, 10000));
    }

    @Test
    public void talkingSendsEncodedMicrophoneAudio() throws InterruptedException {
        camera.TK_startSoundToDevice(0);
        assertNotNull("speaker start command", device.awaitIOCtrl(848, 0, 10000));
        // Talking needs no device audio; the shadow microphone supplies the tone.
        await("talk audio", () -> device.talkAudio().size() >= 3);
        VirtualCamera.Message frame = device.talkAudio().get(0);
        assertEquals(SPEEX, AVFrame.parseCodecId(frame.info));
        assertEquals(FLAGS_8K_16BIT, frame.info[2]);
        FFmpeg decoder = new FFmpeg();
        assertTrue(decoder.startDecodeAudio(SPEEX, 8000, 1, 0));
        // One Speex frame decodes to 320 bytes, 160 16-bit samples, 20 ms at 8000 Hz.
        assertEquals(320, decoder.decodeOneAudio(frame.data, frame.data.length).length);

        camera.TK_stopSoundToDevice(0);
        assertNotNull("speaker stop command", device.awaitIOCtrl(849, 0, 10000));
        await("talk stopped", () -> camera.getmAVChannels().get(0).mThreadSendAudio == null);
    }

    @Test
    public void speakFormatsSetTheTalkCodec() throws InterruptedException {
        camera.TK_setAudioSpeakFormats(0, ADPCM, 16000, 0, 1);
        camera.TK_startSoundToDevice(0);
        await("talk audio", () -> device.talkAudio().size() >= 1);
        VirtualCamera.Message frame = device.talkAudio().get(0);
        assertEquals(ADPCM, AVFrame.parseCodecId(frame.info));
        // The sample rate is read back from the flags byte at info[2].
        assertEquals(16000, AVFrame.getSamplerate(frame.info[2]));
        camera.TK_stopSoundToDevice(0);

        // A codec with no encoder: the start is followed by a second speaker stop, index 1.
        camera.TK_setAudioSpeakFormats(0, 0x99, 8000, 0, 1);
        camera.TK_startSoundToDevice(0);
        assertNotNull("no encoder: the speaker is stopped again", device.awaitIOCtrl(849, 1, 10000));
    }

    @Test
    public void echoCancelledTalking() throws InterruptedException {
        camera.TK_startAcousticEchoCanceler();
        camera.TK_stopAcousticEchoCanceler();
        // Starting and then stopping before talking leaves the canceller disabled.
        assertFalse("turned off before it ran", camera.isEchoCancelerEnabled());
        camera.TK_startAcousticEchoCanceler();
        camera.TK_startSoundToPhone(0, true);
        streamUntilPlayed(tone(160));

        camera.TK_startSendAudioChannel(0);
        assertNotNull("speaker start command", device.awaitIOCtrl(848, 0, 10000));
        byte[] mic = tone(160);
        // Microphone audio is resent inside the wait, because frames sent before the channel opens
        // don't reach the device.
        await("channel open", () -> {
            camera.TK_sendAecAudio(0, mic, mic.length, false);
            return !device.talkAudio().isEmpty();
        });
        assertEquals(SPEEX, AVFrame.parseCodecId(device.talkAudio().get(0).info));

        byte[] far = tone(80);
        int before = playedBytes().length;
        // Far-end audio passed to TK_playAECAudio must come out of the speaker as well.
        camera.TK_playAECAudio(far, far.length, 0, false);
        await("AEC audio played", () -> playedBytes().length >= before + far.length);

        // Read before stopping, because the stop clears the field; the test then waits for that
        // thread to end.
        Thread sender = camera.getmAVChannels().get(0).mThreadSendAudioForAEC;
        camera.TK_stopSendAudioChannel(0);
        assertNotNull("speaker stop command", device.awaitIOCtrl(849, 0, 10000));
        assertNull(camera.getmAVChannels().get(0).mThreadSendAudioForAEC);
        await("sender ended", () -> !sender.isAlive());
    }

    /**
     * Talking while listening, the microphone hearing the speaker: the camera's 400 Hz tone comes
     * back to it as an echo, with the near end's 1000 Hz voice. The canceller weakens the echo.
     */
    @Test
    public void echoCancellerRemovesTheSpeakersEcho() throws InterruptedException {
        // 400 samples, the same delay EchoingMicrophone uses for its echo.
        camera.TK_setAcousticEchoCancelerDelaySize(ECHO_DELAY, 0);
        camera.TK_startSoundToPhone(0, true);
        streamUntilPlayed(tone(160));
        // Keeps the speaker playing the 400 Hz tone during both talk runs, so there is an echo to
        // measure.
        Thread camerasTone = new Thread(() -> {
            try {
                while (!Thread.interrupted()) {
                    device.sendAudioFrame(0, AVIOCTRLDEFs.SFrameInfo.parseContent((short) PCM, FLAGS_8K_16BIT, (byte) 0, (byte) 0, 0), tone(160));
                    Thread.sleep(20);
                }
            } catch (InterruptedException ignored) {
            }
        });
        camerasTone.start();
        try {
            double[] off = talk();
            camera.TK_startAcousticEchoCanceler();
            double[] on = talk();
            // With the canceller on, the 400 Hz echo must drop below a quarter of its level with
            // it off, and the 1000 Hz voice must keep more than half.
            assertTrue("echo " + on[0] + " against " + off[0], on[0] < off[0] / 4);
            assertTrue("voice " + on[1] + " against " + off[1], on[1] > off[1] / 2);
        } finally {
            camerasTone.interrupt();
        }
    }

    /** The echo's and the voice's levels in what the camera receives, from 1.5 s to 2.5 s of talk. */
    private double[] talk() throws InterruptedException {
        // A new source for each run, so its position starts again from the speaker's current
        // output.
        ShadowAudioRecord.setSource(new EchoingMicrophone());
        int first = device.talkAudio().size();
        camera.TK_startSoundToDevice(0);
        // 125 frames of 20 ms are 2.5 s of talk.
        await("talk audio", () -> device.talkAudio().size() >= first + 125);
        camera.TK_stopSoundToDevice(0);
        await("talk stopped", () -> camera.getmAVChannels().get(0).mThreadSendAudio == null);
        FFmpeg decoder = new FFmpeg();
        assertTrue(decoder.startDecodeAudio(SPEEX, 8000, 1, 0));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<VirtualCamera.Message> frames = device.talkAudio().subList(first, first + 125);
        for (int i = 0; i < frames.size(); i++) {
            byte[] pcm = decoder.decodeOneAudio(frames.get(i).data, frames.get(i).data.length);
            // Frames 0 to 74 (the first 1.5 s) are skipped; only the last 50 frames, one second,
            // are measured.
            if (i >= 75) received.write(pcm, 0, pcm.length);
        }
        decoder.stopDecodeAudio();
        byte[] pcm = received.toByteArray();
        // The echo is measured at 400 Hz and the voice at 1000 Hz.
        return new double[]{level(pcm, 400), level(pcm, 1000)};
    }

    /** Hears what the speaker has played ECHO_DELAY samples late at half its level, over a 1000 Hz voice. */
    private class EchoingMicrophone implements ShadowAudioRecord.AudioRecordSource {
        private int position = -1;

        @Override
        public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
            byte[] heard = playedBytes();
            // position counts samples, two bytes each; it starts at what has been played so far,
            // so only speaker output played after the microphone opens is echoed.
            if (position < 0) position = heard.length / 2;
            // Waits up to 100 ms for the speaker to have played past the bytes this read covers;
            // if it hasn't, or on interrupt, the read returns 0 bytes.
            for (long end = System.currentTimeMillis() + 100; heard.length < 2 * position + size; heard = playedBytes()) {
                try {
                    if (System.currentTimeMillis() > end) return 0;
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            for (int i = 0; i < size / 2; i++, position++) {
                // Half the sample played 400 samples earlier; zero for the first 400 positions.
                int echo = position >= ECHO_DELAY ? sample(heard, position - ECHO_DELAY) / 2 : 0;
                // Amplitude 3000 at 1000 Hz, a period of 8 samples; with an echo of at most 4000
                // the sum stays within 16 bits.
                int voice = (int) (3000 * Math.sin(2 * Math.PI * 1000 * position / 8000.0));
                buf[offset + 2 * i] = (byte) (echo + voice);
                buf[offset + 2 * i + 1] = (byte) ((echo + voice) >> 8);
            }
            return size;
        }
    }

    private static int sample(byte[] pcm, int i) {
        // The low byte is masked to 0–255 and the high byte keeps its sign: 0x40 and 0x1F give
        // 0x1F40 = 8000.
        return (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
    }

    /** The amplitude of one frequency in 8000 Hz PCM (Goertzel). */
    private static double level(byte[] pcm, double frequency) {
        // Goertzel recursion with coefficient 2cos(2πf/8000); the final magnitude, times 2 and
        // divided by n, gives about the sine's amplitude, so a pure 8000 tone at f over whole
        // periods gives about 8000.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / 8000), s1 = 0, s2 = 0;
        int n = pcm.length / 2;
        for (int i = 0; i < n; i++) {
            double s = sample(pcm, i) + coefficient * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return 2 * Math.sqrt(s1 * s1 + s2 * s2 - coefficient * s1 * s2) / n;
    }

    @Test
    public void rawAudioReachesTheListeners() throws InterruptedException {
        // Copy-on-write because the listeners are called from SDK threads while the test reads the
        // list.
        List<byte[]> raw = new CopyOnWriteArrayList<>();
        camera.TK_registerVideoDataListeners(new InterfaceCtrl.SimpleIRegisterVideoDataListener() {
            @Override
            public void onRecvAudioData(Camera c, int ch, int frmNo, long pts, byte[] data) {
                raw.add(data);
            }
        });
        camera.TK_registerKYSDKListeners(new InterfaceCtrl.SimpleKYSDKListener() {
            @Override
            public void TK_ReceiveAudioData(Camera c, int ch, byte[] info, byte[] data) {
                raw.add(data);
            }
        });
        camera.TK_stopRecvAudio(0);
        camera.TK_startRecvAudio(0);
        byte[] pcm = tone(160);
        sendAudio(0, pcm);
        // Exactly one array after the first stream; the second stream must add only one more.
        await("raw audio", () -> raw.size() == 1);
        assertArrayEquals(pcm, raw.get(0));
        camera.TK_stopRecvAudio(0);
        assertNotNull("audio stop command", device.awaitIOCtrl(769, 0, 10000));

        // Turning the output on starts receiving again, so the second IOCtrl 768 (index 1) is
        // awaited.
        camera.TK_setOutputAudioData(0, true);
        sendAudio(1, pcm);
        await("raw audio out", () -> raw.size() == 2);
        assertArrayEquals(pcm, raw.get(1));
        camera.TK_setOutputAudioData(0, false);
        // Turning the output off leaves the channel with no receive thread.
        assertNull(camera.getmAVChannels().get(0).threadRecvAudio);
    }

    @Test
    public void playTheWaySwitchesSpeakerAndEarpiece() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Earpiece puts the AudioManager in communication mode with the speakerphone off; speaker
        // puts it in normal mode with the speakerphone on.
        camera.TK_setAudioPalyTheWay(context, Camera.MODE_EARPIECE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        camera.TK_setAudioPalyTheWay(context, Camera.MODE_SPEAKER);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }
}
