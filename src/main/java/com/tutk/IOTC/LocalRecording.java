/*
 * Records a camera stream to an MP4 file through Mp4Recorder, passing video frames as they are and
 * encoding PCM audio to AAC. Call order: setAudioEnvironment and setRecorderVideoTrack (or
 * setSkipAudio) supply the formats; beginRecording blocks until the muxer starts; writeVideoFrame
 * and writeAudio then feed frames; and stopRecording closes the file and frees the encoders. Audio
 * uses a MediaCodec AAC encoder when the device has one, and otherwise falls back to FFmpeg, which
 * needs PCM gathered into 2048-byte blocks. audioLock wakes a beginRecording that is waiting for
 * the audio format, and recordingLock wakes it once the muxer starts or recording stops.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import com.tutk.ffmpeg.FFmpeg;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class LocalRecording
{
    private final Object audioLock = new Object();
    private final Object recordingLock = new Object();

    /**
     * The -1 values mean "not supplied yet", which beginRecording checks before it waits for
     * setAudioEnvironment.
     */
    private int sampleRate = -1;
    private int channelConfig = -1;
    private int audioFormat = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;
    private boolean recording = false;
    private boolean skipAudio = false;

    /**
     * 3 * 60 * 1000 = 180000 ms, that is, three minutes.
     */
    public static final long DEFAULT_RECORDING_TIME = 3 * 60 * 1000;
    private final Mp4Recorder recorder = new Mp4Recorder();

    private MediaCodec audioEncoder = null;
    private FFmpeg ffmpeg;

    private final byte[] pcmBuffer = new byte[2048];
    private byte[] pendingBytes = null;

    /**
     * Number of PCM bytes now held in pcmBuffer toward the next 2048-byte FFmpeg block.
     */
    private int bufferedLength = 0;

    // collects PCM until a full 2048-byte block is available, then encodes it with FFmpeg
    private byte[] encodeBufferedAudio(byte[] sampleBuffer, int sampleLength) {
        byte[] encodedSampleBuffer = null;
        // Example: with 1500 bytes buffered and a 1000-byte sample, 2500 ≥ 2048, so 548 bytes fill
        // the block, the other 452 go to pendingBytes, the block is encoded, and the 452 bytes
        // then start the next block.
        if (this.bufferedLength < pcmBuffer.length) {
            // The test is strictly less, so a sample that fills the block to exactly 2048 bytes
            // takes the else branch with an empty pendingBytes and is encoded at once.
            if (this.bufferedLength + sampleLength < pcmBuffer.length) {
                System.arraycopy(sampleBuffer, 0, this.pcmBuffer, this.bufferedLength, sampleLength);
                this.bufferedLength += sampleLength;
                return null;
            } else {
                System.arraycopy(sampleBuffer, 0, this.pcmBuffer, this.bufferedLength, pcmBuffer.length - this.bufferedLength);
                this.pendingBytes = new byte[this.bufferedLength + sampleLength - pcmBuffer.length];
                System.arraycopy(sampleBuffer, pcmBuffer.length - this.bufferedLength, this.pendingBytes, 0, this.pendingBytes.length);
            }
        }

        if (this.ffmpeg != null) {
            encodedSampleBuffer = this.ffmpeg.EncodeOneAudio(this.pcmBuffer, this.pcmBuffer.length);
        }
        // The encoder gives ADTS frames, while the MP4 track takes raw AAC: the header is dropped.
        if (encodedSampleBuffer != null && encodedSampleBuffer.length > 9) {
            // Bit 0 of byte 1 is the ADTS protection_absent flag: 1 means no CRC and a 7-byte
            // header, while 0 adds a 2-byte CRC for 9 bytes.
            encodedSampleBuffer = Arrays.copyOfRange(encodedSampleBuffer, (encodedSampleBuffer[1] & 1) == 1 ? 7 : 9, encodedSampleBuffer.length);
        }

        System.arraycopy(this.pendingBytes, 0, this.pcmBuffer, 0, this.pendingBytes.length);
        this.bufferedLength = this.pendingBytes.length;

        return encodedSampleBuffer;
    }

    /**
     * Synchronized on this, like stopRecording, so the encoders cannot be released while a frame
     * is being encoded.
     */
    protected synchronized void writeAudio(byte[] audioData, int length)
    {
        byte[] sampleBuffer = null;

        // MediaCodec takes priority over FFmpeg; if neither encoder exists (audio skipped or no
        // sample rate), the frame is dropped.
        if (null != this.audioEncoder) {
            sampleBuffer = encodeAudioFrame(audioData, length);

        } else if (null != this.ffmpeg) {
            sampleBuffer = encodeBufferedAudio(audioData, length);
        }

        // Null also occurs while the FFmpeg path is still filling a block, or when MediaCodec has
        // no output ready yet.
        if (null == sampleBuffer) {
            return;
        }

        this.recorder.addAudioFrame(sampleBuffer);
    }

    public void setAudioEnvironment(int sampleRate, int channelConfig, int audioFormat)
    {
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        // Wakes a beginRecording blocked on the missing audio format.
        synchronized (audioLock) {
            audioLock.notify();
        }
    }

    public void setRecorderVideoTrack(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public void setSkipAudio() {
        this.skipAudio = true;
    }

    public synchronized boolean stopRecording()
    {
        // Reports whether the muxer had started, that is, whether a file was actually being
        // written.
        boolean result = this.recorder.isMuxerStarted();
        this.recorder.stopRecord();

        // beginRecording is not synchronized on this, so this method can run while beginRecording
        // waits, and this notify ends that wait.
        synchronized (this.recordingLock) {
            this.recordingLock.notify();
        }

        this.recording = false;
        // Resetting skipAudio here makes setSkipAudio apply to one recording only.
        this.skipAudio = false;
        if (this.audioEncoder != null) {
            this.audioEncoder.stop();
            this.audioEncoder.release();
            this.audioEncoder = null;
        }
        if (this.ffmpeg != null) {
            this.ffmpeg.stopEncodeAudio();
            this.ffmpeg = null;
        }
        return result;
    }

    protected boolean beginRecording(int videoCodec, String path)
    {
        if(!this.skipAudio) {
            if(this.sampleRate == -1 || this.channelConfig == -1 || this.audioFormat == -1)
            {
                synchronized(this.audioLock)
                {
                    try {
                        // Waits at most 5 s for setAudioEnvironment; if it never comes, sampleRate
                        // stays -1, no encoder starts and no audio rate is set.
                        this.audioLock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if(this.sampleRate > 0) {
                this.startEncoder(this.sampleRate);
                this.recorder.setAudioSampleRate(this.sampleRate);
            }
        }

        // The video format is set only when both dimensions are known.
        if(this.videoWidth > 0 && this.videoHeight > 0) {
            this.recorder.setVideoFormat(this.videoWidth, this.videoHeight, videoCodec);
        }

        this.recording = true;

        this.recorder.startRecord(path, new Mp4Recorder.RecordListener() {
            @Override
            public void onMuxerStarted() {
                synchronized (recordingLock) {
                    LocalRecording.this.recordingLock.notify();
                }
            }
        });

        // Waits with no timeout until onMuxerStarted or stopRecording calls notify. The check is
        // made under the lock, so a notify that comes before the wait is not lost.
        synchronized(this.recordingLock) {
            if (!this.recorder.isMuxerStarted()) {
                try {
                    this.recordingLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return this.recorder.isMuxerStarted();
    }


    /**
     * Tries MediaCodec first; any exception, including the one thrown when no AAC encoder exists,
     * falls through to FFmpeg.
     */
    private void startEncoder(int sampleRateInHz) {
        if (null == audioEncoder) {
            try {
                configureAacEncoder(sampleRateInHz);
            } catch (Exception e) {
                e.printStackTrace();
                this.audioEncoder = null;
            }
        }

        if (null == audioEncoder) {
            this.ffmpeg = new FFmpeg();
            IotcHelper.AudioCodec iotcHelper = null;
            // The constant is static, so Java resolves it through the variable's type and the null
            // value is never dereferenced; it requests ADTS output, which is why
            // encodeBufferedAudio strips the header.
            this.ffmpeg.startEncodeAudio(iotcHelper.AUDIO_CODEC_AAC_ADTS.getCode(), sampleRateInHz, 1, 0);
        }
    }

    private static final String AAC_MIME = "audio/mp4a-latm";
    /**
     * Returns the first encoder whose supported types include audio/mp4a-latm, compared
     * case-insensitively, or null if none does.
     */
    private MediaCodecInfo findAacEncoder() {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(AAC_MIME)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    protected void writeVideoFrame(byte[] videoData, int length, boolean isKeyframe) {
        this.recorder.addVideoFrame(videoData, length, isKeyframe);
    }

    protected boolean isRecording() {
        return recording;
    }

    private byte[] encodeAudioFrame(byte[] input, int length) {
        byte[] encodedSampleBuffer = null;
        // A timeout of -1 blocks until the codec frees an input buffer.
        int inputBufferIndex = this.audioEncoder.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = this.audioEncoder.getInputBuffer(inputBufferIndex);
            ((Buffer) inputBuffer).clear();
            inputBuffer.put(input);
            ((Buffer) inputBuffer).limit(length);
            // Every input is queued with presentation time 0 and no flags.
            this.audioEncoder.queueInputBuffer(inputBufferIndex, 0, length, 0, 0);
        }

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Drains every output ready now without waiting; the last encoded buffer is returned, and
        // earlier ones in the same call go to the recorder first.
        do {
            // A timeout of 0 returns at once; any negative result, such as try-again or a format
            // change, ends the drain.
            int outputBufferIndex = this.audioEncoder.dequeueOutputBuffer(info, 0);
            if (outputBufferIndex < 0) {
                break;
            }

            ByteBuffer outputBuffer = this.audioEncoder.getOutputBuffer(outputBufferIndex);
            ((Buffer) outputBuffer).position(info.offset);
            ((Buffer) outputBuffer).limit(info.offset + info.size);
            // Example: if two buffers are ready, the first goes to the recorder here and the
            // second is returned for writeAudio to add.
            if (encodedSampleBuffer != null) {
                this.recorder.addAudioFrame(encodedSampleBuffer);
            }
            encodedSampleBuffer = new byte[info.size];
            outputBuffer.get(encodedSampleBuffer, 0, info.size);
            ((Buffer) outputBuffer).position(info.offset);
            this.audioEncoder.releaseOutputBuffer(outputBufferIndex, false);
        } while (true);

        return encodedSampleBuffer;
    }
    private void configureAacEncoder(int sampleRateInHz) throws IOException {
        MediaCodecInfo encoderInfo = findAacEncoder();
        if (null == encoderInfo) {
            throw new RuntimeException("audio/mp4a-latm encoder is not available");
        }

        // One channel, AAC-LC at 64000 bit/s, with input buffers requested at 4 * 1024 = 4096
        // bytes.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(AAC_MIME, sampleRateInHz, 1);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024);

        this.audioEncoder = MediaCodec.createEncoderByType(AAC_MIME);
        // The null surface and crypto arguments configure a plain audio encoder.
        this.audioEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        this.audioEncoder.start();
    }
}
