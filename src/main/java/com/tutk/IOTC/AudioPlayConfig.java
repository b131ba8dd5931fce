/*
 * Extends the platform AudioTrack with a synchronized queue of PCM chunks and a running byte
 * total, from which it derives how many milliseconds of sound are waiting. enqueue and removeHead
 * keep queuedBytes equal to the sum of the queued sizes, and clearQueue resets both together.
 */
package com.tutk.IOTC;

import android.media.AudioTrack;

import java.util.LinkedList;

/**
 * The speaker track of a listening session, with its queue of decoded PCM waiting to be played.
 */
public class AudioPlayConfig extends AudioTrack {

    public static class AudioBuffer {
        private final byte[] data;
        private final int size;

        public AudioBuffer(byte[] data, int size) {
            this.data = data;
            this.size = size;
        }

        public byte[] getData() {
            return data;
        }

        public int getSize() {
            return size;
        }
    }

    private final LinkedList<AudioBuffer> queue = new LinkedList<>();
    private final int bytesPerSecond;
    private int queuedBytes;

    public AudioPlayConfig(int streamType, int sampleRate, int channelConfig, int audioFormat, int bufferSize, int mode) {
        super(streamType, sampleRate, channelConfig, audioFormat, bufferSize, mode);
        // Any channel mask other than stereo counts as one channel, and any encoding other than
        // 8-bit as two bytes per sample.
        int channels = channelConfig == android.media.AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1;
        int bytesPerSample = audioFormat == android.media.AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        // For example 8000 Hz, mono, 16-bit gives 8000 * 1 * 2 = 16000 bytes per second.
        bytesPerSecond = sampleRate * channels * bytesPerSample;
    }

    public synchronized void enqueue(AudioBuffer buffer) {
        queue.addLast(buffer);
        queuedBytes += buffer.getSize();
    }

    public synchronized AudioBuffer removeHead() {
        if (queue.isEmpty()) {
            return null;
        }
        AudioBuffer buffer = queue.removeFirst();
        queuedBytes -= buffer.getSize();
        return buffer;
    }

    /** Milliseconds of PCM waiting in the queue. */
    public synchronized int getAudioBuffTime() {
        // The product is taken as a long so it cannot overflow an int: 16000 queued bytes at 16000
        // bytes per second give 1000 ms.
        return (int) (queuedBytes * 1000L / bytesPerSecond);
    }

    public synchronized void clearQueue() {
        queue.clear();
        queuedBytes = 0;
    }

    public void clearBuffer() {
        clearQueue();
    }

    /** How long the video should wait for the audio still queued, in ms. */
    public int getSyncOffset() {
        return getAudioBuffTime();
    }
}
