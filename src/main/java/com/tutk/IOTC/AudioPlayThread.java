/*
 * Runs a playback loop that pulls decoded audio buffers from the camera's decoder config and
 * writes them out. It creates the output on the first passes and tears it down when the loop ends.
 * initAudioTrack builds an AudioPlayConfig from the channel and bit flags, stores it on the camera
 * and marks output enabled. run then takes the head buffer each pass, drops it when more than 1500
 * ms is queued, and otherwise hands it to writeAudio. writeAudio is gated by playEnabled, feeds
 * the echo canceler while recording, notifies listeners at most once a second, and writes the
 * bytes; requestStop ends the loop, after which releaseAudioTrack stops and clears the shared
 * config.
 */
package com.tutk.IOTC;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.tutk.libSLC.AcousticEchoCanceler;
import com.tutk.utils.LogUtils;

/**
 * 音频播放线程
 */
public class AudioPlayThread extends Thread {
    private final String debugTag = "Debug_ThreadPlayAudio" + "t";
    private final String logTag = "IOTCamera_ThreadPlayAudio";
    /**
     * Set to true on the first write and never cleared in this class, so listeners are always told
     * that playback is on.
     */
    private boolean playing = false;
    private Camera camera;
    private AVChannel avChannel;
    private int sampleRate;
    private int channelFlag;
    private int bitFlag;
    /**
     * Time of the last listener notification in ms; it starts at 0 so the first write notifies at
     * once.
     */
    private long lastNotifyTime = 0;
    /**
     * Volatile because requestStop is called from another thread while run polls it.
     */
    private volatile boolean running = true;
    private boolean initialized = false;
    /**
     * Off by default: until setPlayEnabled(true) is called, writeAudio discards every buffer.
     */
    private boolean playEnabled = false;

    public AudioPlayThread(Camera camera, AVChannel avChannel, int sampleRate, int channelFlag, int bitFlag) {
        this.camera = camera;
        this.avChannel = avChannel;
        this.sampleRate = sampleRate;
        this.channelFlag = channelFlag;
        this.bitFlag = bitFlag;
    }

    public void setPlayEnabled(boolean enabled) {
        this.playEnabled = enabled;
    }

    public void requestStop() {
        this.running = false;
    }


    public void run() {
        LogUtils.I(logTag, "---ThreadPlayAudio start---");

        AudioPlayConfig.AudioBuffer mAuFrame = null;

        while (running) {

            // Retried on each pass until initAudioTrack returns true; the buffer is cleared each
            // time so audio queued before setup is not played.
            if (!initialized) {
                initialized = initAudioTrack(sampleRate, channelFlag, bitFlag);
                if (camera.getDecoderConfig() != null) {
                    camera.getDecoderConfig().clearBuffer();
                }
            }
            try {
                // Any exception here, such as one from a missing decoder config, is logged and the
                // loop goes on.
                mAuFrame = camera.getDecoderConfig().removeHead();
            } catch (Exception e) {
                LogUtils.E(debugTag, "removeHead----getAudioBuffTime   mAuFrame==null:" + (mAuFrame == null));
                e.printStackTrace();
            }
            // Nothing queued: wait 4 ms instead of spinning.
            if (mAuFrame == null) {
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (camera.isOutputAudioEnabled()) {
                // drop frames once more than 1.5 s of audio is buffered
                if (camera.getDecoderConfig().getAudioBuffTime() > 1500) {
                    // The frame is dropped simply by not writing it; the next pass takes the
                    // following buffer, so the backlog shrinks.
                    LogUtils.I(debugTag, " 超过1.5S开始丢帧");
                } else {
                    writeAudio(mAuFrame.getData(), mAuFrame.getSize(), false);
                }
            } else {
                LogUtils.E(logTag, "ThreadPlayAudio audioPlay isInitAudioTrack:" + camera.isOutputAudioEnabled());
            }
        }
        releaseAudioTrack();
        LogUtils.I(logTag, "---ThreadPlayAudio end---");
    }

    /**
     * forceWrite true skips only the echo canceler capture; the playEnabled, null and listener
     * steps still apply.
     */
    public void writeAudio(byte[] buff, int size, boolean forceWrite) {

        if (!playEnabled)
            return;

        if (camera == null || avChannel == null)
            return;
        // The canceler is created on the first capture and opened with the decoder's sample rate
        // and 8 or 16 bits, chosen from its encoding.
        if (camera.isEchoCancelerEnabled() && camera.getAudioRecord() != null && !forceWrite) {
            if (camera.getEchoCanceler() == null) {
                camera.setEchoCanceler(new AcousticEchoCanceler());
                camera.getEchoCanceler().Open(
                        camera.getDecoderConfig().getSampleRate(),
                        camera.getDecoderConfig().getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
            }
            camera.getEchoCanceler().Capture(buff, size);
        }

        playing = true;
        // Throttles callbacks: with a write every 20 ms, listeners get retStartListen about once
        // per second rather than 50 times.
        if (System.currentTimeMillis() - lastNotifyTime > 1000) {
            lastNotifyTime = System.currentTimeMillis();

            for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                camera.getIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), playing);
            }
            for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                camera.getSimpleIotcListeners().get(i).retStartListen(camera, avChannel.getChannel(), playing);
            }
        }

        if (camera.getDecoderConfig() != null) {
            camera.getDecoderConfig().write(buff, 0, size);
        }
    }

    /**
     * Returns false without change when output is already enabled, and also when the buffer size
     * query fails or the config constructor rejects the arguments. Example: sampleRate 8000,
     * channelFlag 0, bitFlag 1 gives mono 16-bit and logs "8000 Hz , 1 ch , 16 format".
     */
    private synchronized boolean initAudioTrack(final int sampleRate, int channelFlag, int bitFlag) {
        if (camera.isOutputAudioEnabled())
            return false;

        int nChannelConfig;
        if (channelFlag == 1) {
            nChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            nChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        int nAudioFormat;
        if (bitFlag == 1) {
            nAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        } else {
            nAudioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        int nMinBufSize = AudioTrack.getMinBufferSize(sampleRate, nChannelConfig, nAudioFormat);

        if ((nMinBufSize == AudioTrack.ERROR) || (nMinBufSize == AudioTrack.ERROR_BAD_VALUE)) {
            return false;
        }

        try {
            LogUtils.I(logTag, String.format("Audio Track : %s Hz , %d ch , %d format",
                    sampleRate, nChannelConfig == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2,
                    nAudioFormat == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8));
            camera.setDecoderConfig(new AudioPlayConfig(AudioManager.STREAM_MUSIC, sampleRate, nChannelConfig, nAudioFormat, nMinBufSize, AudioTrack.MODE_STREAM));
            LogUtils.I(logTag, "init AudioTrack with SampleRate:" + sampleRate + " "
                    + (bitFlag == 1 ? String.valueOf(16) : String.valueOf(8)) + "bit " + (channelFlag == 1 ? "Stereo" : "Mono"));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        camera.getDecoderConfig().setStereoVolume(1.0f, 1.0f);

        // A zero-length write precedes play(); output is flagged enabled only after play, so any
        // earlier return leaves the flag false.
        camera.getDecoderConfig().write(new byte[0], 0, 0);
        camera.getDecoderConfig().play();
        camera.setOutputAudioEnabled(true);
        return true;
    }

    /**
     * Runs only while output is enabled; it sets the config to null so writeAudio's null check
     * stops further writes.
     */
    private synchronized void releaseAudioTrack() {
        if (camera.isOutputAudioEnabled()) {
            if (camera.getDecoderConfig() != null) {
                camera.getDecoderConfig().stop();
                camera.getDecoderConfig().release();
                camera.setDecoderConfig(null);
            }
            camera.setOutputAudioEnabled(false);
        }
    }
}
