/*
 * Records H.264 or HEVC video and AAC audio into an MP4 file through Android's MediaMuxer.
 * startRecord creates the muxer and two writer threads that idle until their track exists. The
 * first usable key frame builds the video track from parameter sets parsed out of the frame, and
 * an audio frame builds the AAC track. The muxer starts once the video track exists and audio is
 * either not configured or already has its track. Only then do addVideoFrame and addAudioFrame
 * queue samples, which each writer polls and writes with wall-clock timestamps. stopRecord joins
 * the writers, releases the muxer, resets all state, and deletes the file if the muxer never
 * started.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import com.tutk.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

class Mp4Recorder {

    /**
     * Three-byte Annex B start code; the extractors also accept the four-byte form by checking for
     * a zero byte just before it. The H.265 constant holds the same bytes.
     */
    private static final byte[] H264_START_CODE = {0, 0, 1};
    private static final byte[] H265_START_CODE = {0, 0, 1};

    /**
     * Filled by the caller's thread and drained by the writer threads, so the queues are
     * thread-safe.
     */
    private final ConcurrentLinkedQueue<VideoSample> videoSamples = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<AudioSample> audioSamples = new ConcurrentLinkedQueue<>();

    private VideoWriter videoWriter;
    /**
     * -1 until the video track is added; volatile because VideoWriter reads it on its own thread,
     * and stopRecord resets it to -1.
     */
    private volatile int videoTrackIndex = -1;
    /**
     * Only 0x4E (AVC) and 0x50 (HEVC) build a track in initVideoTrack; any other value leaves
     * videoTrackIndex at -1, so every video frame is dropped.
     */
    private int videoCodec = -1;
    private int videoWidth = -1;
    private int videoHeight = -1;

    private AudioWriter audioWriter;
    private volatile int audioTrackIndex = -1;
    /**
     * -1 means no audio is expected, and the video track alone then starts the muxer; any other
     * value makes the muxer wait for the audio track as well.
     */
    private int audioSampleRate = -1;

    private MediaMuxer muxer;
    /**
     * Set on whichever caller thread adds the last needed track. Frames are queued only once it is
     * true, and stopRecord keeps the file only if it was true.
     */
    private volatile boolean muxerStarted = false;
    private RecordListener listener;
    private String filePath;

    /**
     * onMuxerStarted runs synchronously on the thread whose addVideoFrame or addAudioFrame call
     * started the muxer.
     */
    interface RecordListener {
        void onMuxerStarted();
    }

    /**
     * The writers start before the muxer exists but idle while their track index is -1. If
     * MediaMuxer throws IOException, muxer stays null, both init methods return without adding a
     * track, and every frame is dropped until stopRecord.
     */
    public void startRecord(String path, RecordListener listener) {
        LogUtils.I("Mp4Helper", "startRecord path = " + path);
        this.filePath = path;
        this.listener = listener;
        audioWriter = new AudioWriter();
        audioWriter.start();
        videoWriter = new VideoWriter();
        videoWriter.start();
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needed before video frames arrive, because initVideoTrack builds no track while width or
     * height is -1. stopRecord resets both, so it must be called again for each recording.
     */
    public void setVideoFormat(int videoWidth, int videoHeight, int videoCodec) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoCodec = videoCodec;
    }

    /**
     * Also reset to -1 by stopRecord; initVideoTrack reads it to decide whether the muxer must
     * wait for an audio track.
     */
    public void setAudioSampleRate(int audioRate) {
        this.audioSampleRate = audioRate;
    }

    /**
     * Frames before the first usable key frame, and all frames until the muxer has started, are
     * dropped rather than buffered. The array is queued by reference, so changing it before
     * VideoWriter copies it changes what is written.
     */
    public void addVideoFrame(byte[] videoData, int length, boolean keyFrame) {
        if (videoWriter == null) {
            return;
        }
        if (videoTrackIndex == -1) {
            // Only key frames are parsed, because the extractors need the parameter sets followed
            // by another NAL unit in the same buffer; a failed parse retries on the next key
            // frame.
            if (keyFrame) {
                initVideoTrack(videoData , length);
            }
        }
        if (videoTrackIndex == -1) {
            return;
        }
        // If this key frame's track started the muxer, the frame passes here and becomes the first
        // video sample.
        if (!muxerStarted) {
            return;
        }
        VideoSample videoSample = new VideoSample();
        videoSample.keyFrame = keyFrame;
        videoSample.data = videoData;
        videoSamples.add(videoSample);
    }

    /**
     * Each call retries initAudioTrack until the track exists; audio arriving while the muxer
     * still waits for the first video key frame is dropped.
     */
    public void addAudioFrame(byte[] audioData) {
        if (audioWriter == null) {
            return;
        }
        if (audioTrackIndex == -1) {
            initAudioTrack();
        }
        if (audioTrackIndex == -1) {
            return;
        }
        if (!muxerStarted) {
            return;
        }
        AudioSample audioSample = new AudioSample();
        audioSample.data = audioData;
        audioSamples.add(audioSample);
    }

    private void initVideoTrack(byte[] data,int length) {
        if (videoWidth == -1 || videoHeight == -1) {
            LogUtils.E("Mp4Helper", "initVideoFormat failed videoWidth = " + videoWidth + " videoHeight = " + videoHeight);
            return;
        }
        MediaFormat mediaFormat = null;
        switch (videoCodec) {
            case 0x4E: {
                //H.264
                ByteBuffer sps = null;
                ByteBuffer pps = null;
                ArrayList<byte[]> h264Csd = extractH264Csd(data , length);
                if (h264Csd == null) {
                    LogUtils.E("Mp4Helper", "getH264Csd failed h264Csd == null");
                } else {
                    // Index 0 holds the SPS bytes and index 1 the PPS bytes, each with its start
                    // code, which go into csd-0 and csd-1 for AVC.
                    byte[] csd0Array = h264Csd.get(0);
                    byte[] csd1Array = h264Csd.get(1);
                    if (csd0Array == null) {
                        LogUtils.E("Mp4Helper", "getH264Csd failed sps = null");
                    } else if (csd1Array == null) {
                        LogUtils.E("Mp4Helper", "getH264Csd failed pps = null");
                    } else {
                        sps = ByteBuffer.wrap(csd0Array);
                        pps = ByteBuffer.wrap(csd1Array);
                        mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
                        mediaFormat.setByteBuffer("csd-0", sps);
                        mediaFormat.setByteBuffer("csd-1", pps);
                    }
                }
                break;
            }
            case 0x50: {
                // For HEVC, VPS, SPS and PPS come back as one array and all go into csd-0.
                byte[] csd0Array = extractH265Csd(data , length);
                if (csd0Array == null) {
                    LogUtils.E("Mp4Helper", "getH265Csd failed csd0 == null");
                } else {
                    ByteBuffer csd0 = ByteBuffer.wrap(csd0Array);
                    mediaFormat = MediaFormat.createVideoFormat("video/hevc", videoWidth, videoHeight);
                    mediaFormat.setByteBuffer("csd-0", csd0);
                }
                break;
            }
        }//end switch
        // A null format here means an unknown codec or a failed parse; videoTrackIndex stays -1.
        if (mediaFormat == null) {
            return;
        }

        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
        mediaFormat.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                colorFormat
        );

        // A null muxer here results from a failed MediaMuxer constructor in startRecord.
        MediaMuxer mediaMuxer = muxer;
        if (mediaMuxer == null) {
            return;
        }
        videoTrackIndex = mediaMuxer.addTrack(mediaFormat);
        LogUtils.I("Mp4Helper", "initVideoFormat videoWidth = " + videoWidth + " videoHeight = " + videoHeight
                + " videoTrackIndex = " + videoTrackIndex);
        // When audio is expected, wait until its track has been added
        if (audioSampleRate != -1 && audioTrackIndex < 0) {
            return;
        }
        // Starting on the caller's thread sets muxerStarted before addVideoFrame reaches its own
        // check, so this same frame gets queued.
        muxer.start();
        muxerStarted = true;
        if (listener != null) {
            listener.onMuxerStarted();
        }
    }

    private void initAudioTrack() {
        if (audioSampleRate == -1) {
            return;
        }
        byte[] csd0 = null;
        // Each supported rate maps to a fixed two-byte csd-0 value. Any other rate leaves csd0
        // null, so no audio track is added; since audioSampleRate is then not -1, initVideoTrack
        // never starts the muxer, and stopRecord deletes the file.
        switch (audioSampleRate) {
            case 8000:
                csd0 = new byte[]{0x15, (byte) 0x88};
                break;
            case 11025:
                csd0 = new byte[]{0x15, (byte) 0x08};
                break;
            case 12000:
                csd0 = new byte[]{0x14, (byte) 0x88};
                break;
            case 16000:
                csd0 = new byte[]{0x14, (byte) 0x08};
                break;
            case 22050:
                csd0 = new byte[]{0x13, (byte) 0x88};
                break;
            case 24000:
                csd0 = new byte[]{0x13, (byte) 0x08};
                break;
            case 32000:
                csd0 = new byte[]{0x12, (byte) 0x88};
                break;
            case 44100:
                csd0 = new byte[]{(byte) 0x12, (byte) 0x08};
                break;
            case 48000:
                csd0 = new byte[]{(byte) 0x11, (byte) 0x88};
                break;
            case 64000:
                csd0 = new byte[]{(byte) 0x11, (byte) 0x08};
                break;
            case 88200:
                csd0 = new byte[]{(byte) 0x10, (byte) 0x88};
                break;
            case 96000:
                csd0 = new byte[]{(byte) 0x10, (byte) 0x08};
                break;
        } // end switch
        if (csd0 == null) {
            return;
        }

        // One channel, the AAC LC profile and a 4 KiB maximum sample size are fixed whatever the
        // source.
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                audioSampleRate,
                1
        );
        ByteBuffer csd0Buffer = ByteBuffer.wrap(csd0);
        mediaFormat.setByteBuffer("csd-0", csd0Buffer);
        mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4 * 1024);

        MediaMuxer mediaMuxer = muxer;
        if (mediaMuxer == null) {
            return;
        }
        audioTrackIndex = mediaMuxer.addTrack(mediaFormat);
        LogUtils.I("Mp4Helper", "initAudioFormat audioSampleRate = " + audioSampleRate
                + " audioTrackIndex = " + audioTrackIndex);
        // The muxer starts only once the video track exists
        if (videoTrackIndex < 0) {
            return;
        }
        // Reached only when the video track already exists, so the audio track was the last one
        // needed.
        muxer.start();
        muxerStarted = true;
        if (listener != null) {
            listener.onMuxerStarted();
        }
    }

    public boolean isMuxerStarted() {
        return muxerStarted;
    }

    /**
     * Each writer is stopped and joined before the muxer is released, so once join returns
     * normally no more samples are written; samples still queued are discarded. running is only
     * checked between iterations, so each join can wait for one 33 ms sleep or one write.
     */
    public void stopRecord() {
        LogUtils.I("Mp4Helper", "stopRecord begin");
        //video
        if (videoWriter != null) {
            videoWriter.running = false;
            try {
                videoWriter.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        videoWriter = null;
        videoWidth = -1;
        videoHeight = -1;
        videoTrackIndex = -1;
        videoSamples.clear();
        //audio
        if (audioWriter != null) {
            audioWriter.running = false;
            try {
                audioWriter.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        audioWriter = null;
        audioSampleRate = -1;
        audioTrackIndex = -1;
        audioSamples.clear();
        //common
        if (muxer != null) {
            try {
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
        muxer = null;
        this.listener = null;
        // muxerStarted still holds this recording's value at this point; it is reset only after
        // the check. Deleting covers a missing key frame, an unusable format, or an audio track
        // that was never added.
        if (!muxerStarted && filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                LogUtils.I("Mp4Helper", "stopRecord delete = " + deleted);
            }
        }
        muxerStarted = false;
        LogUtils.I("Mp4Helper", "stopRecord finish");
    }

    private static class VideoSample {
        byte[] data;
        boolean keyFrame;
    }

    /**
     * Sleeps in 33 ms steps while the track is missing or the queue is empty, then writes one
     * sample per iteration.
     */
    private class VideoWriter extends Thread {
        private volatile boolean running = true;

        @Override
        public void run() {
            while (running) {
                if (videoTrackIndex == -1) {
                    SystemClock.sleep(33);
                } else {
                    if (videoSamples.isEmpty()) {
                        SystemClock.sleep(33);
                    } else {
                        VideoSample videoSample = videoSamples.poll();
                        if (videoSample == null) {
                            SystemClock.sleep(33);
                        } else {
                            // Each sample is copied into a fresh heap buffer, and size spans the
                            // whole array.
                            ByteBuffer sampleBuffer = ByteBuffer.allocate(videoSample.data.length);
                            sampleBuffer.put(videoSample.data);
                            MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
                            frameInfo.offset = 0;
                            frameInfo.size = videoSample.data.length;
                            // The timestamp is the wall clock at write time in microseconds
                            // (milliseconds × 1000), so sample spacing follows when the writer
                            // dequeues, not when frames were added.
                            frameInfo.presentationTimeUs = System.currentTimeMillis() * 1000L;
                            if (videoSample.keyFrame) {
                                // Only key frames carry the key-frame flag; other frames keep
                                // flags at 0.
                                frameInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            }
                            muxer.writeSampleData(videoTrackIndex, sampleBuffer , frameInfo);
                        }
                    }
                }
            }
        }
    }

    private static class AudioSample {
        byte[] data;
    }

    private class AudioWriter extends Thread {
        private volatile boolean running = true;

        @Override
        public void run() {
            while (running) {
                if (audioTrackIndex == -1) {
                    SystemClock.sleep(33);
                } else {
                    if (audioSamples.isEmpty()) {
                        SystemClock.sleep(33);
                    } else {
                        AudioSample audioSample = audioSamples.poll();
                        if (audioSample == null) {
                            SystemClock.sleep(33);
                        } else {
                            ByteBuffer sampleBuffer = ByteBuffer.allocate(audioSample.data.length);
                            sampleBuffer.put(audioSample.data);
                            MediaCodec.BufferInfo frameInfo = new MediaCodec.BufferInfo();
                            frameInfo.offset = 0;
                            frameInfo.size = audioSample.data.length;
                            frameInfo.presentationTimeUs = System.currentTimeMillis() * 1000L;
                            // Same loop as VideoWriter, but audio samples carry no key-frame flag.
                            muxer.writeSampleData(audioTrackIndex, sampleBuffer, frameInfo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the first H.264 NAL of type 7 (SPS), then the first type 8 (PPS) after it, then the
     * first type 5 (IDR slice) after that, using the low five bits of the byte after each start
     * code. It returns the bytes from SPS start to PPS start and from PPS start to IDR start,
     * start codes included, or null if any of the three is missing. Example: 00 00 00 01 67 …
     * first matches at i = 1 with data[0] = 0, giving sps = 0 and sw = 4.
     */
    private static ArrayList<byte[]> extractH264Csd(byte[] videoData,int length) {
        int sps = -1;
        int sw = 0;
        // Stopping before length - 4 keeps videoData[i + 3] within the valid length.
        for (int i = sw; i < length - 4; i++) {
            if (H264_START_CODE[0] == videoData[i] && H264_START_CODE[1] == videoData[i + 1]
                    && H264_START_CODE[2] == videoData[i + 2]
                    && (videoData[i + 3] & 0x1F) == 0x07) {
                // A zero before the three-byte code marks the four-byte form, and i > 0 keeps
                // position 0 from reading index -1. sw is the start-code length, so the next
                // search begins at the NAL header byte.
                if (i > 0 && videoData[i - 1] == 0x00) {
                    sw = 4;
                    sps = i - 1;
                } else {
                    sw = 3;
                    sps = i;
                }
                break;
            }
        }
        if (sps == -1) {
            LogUtils.E("Mp4Helper", "getH264Csd: sps == -1");
            return null;
        }
        int pps = -1;
        for (int i = sps + sw; i < length - 4; i++) {
            if (H264_START_CODE[0] == videoData[i] && H264_START_CODE[1] == videoData[i + 1]
                    && H264_START_CODE[2] == videoData[i + 2]
                    && (videoData[i + 3] & 0x1F) == 0x08) {
                if (videoData[i - 1] == 0x00) {
                    pps = i - 1;
                } else {
                    sw = 3;
                    pps = i;
                }
                break;
            }
        }
        if (pps == -1) {
            LogUtils.E("Mp4Helper", "getH264Csd: pps == -1");
            return null;
        }

        int ss = -1;
        for (int i = pps + sw; i < length - 4; i++) {
            if (H264_START_CODE[0] == videoData[i] && H264_START_CODE[1] == videoData[i + 1]
                    && H264_START_CODE[2] == videoData[i + 2]
                    && (videoData[i + 3] & 0x1F) == 0x05) {
                if (videoData[i - 1] == 0x00) {
                    ss = i - 1;
                } else {
                    ss = i;
                }
                break;
            }
        }
        if (ss == -1) {
            LogUtils.E("Mp4Helper", "getH264Csd: ss == -1");
            return null;
        }
        ArrayList<byte[]> resList = new ArrayList<>();
        //sps
        int spsSize = pps - sps;
        byte[] spsValue = new byte[spsSize];
        System.arraycopy(videoData, sps, spsValue, 0, spsSize);
        resList.add(spsValue);
        //pps
        int ppsSize = ss - pps;
        byte[] ppsValue = new byte[ppsSize];
        System.arraycopy(videoData, pps, ppsValue, 0, ppsSize);
        resList.add(ppsValue);

        // Builds a log line of two-digit hex bytes; it does not affect the result.
        StringBuilder spsStr = new StringBuilder();
        for (int i = 0; i < spsSize; i++) {
            int v = spsValue[i] & 0xFF;
            if (v < 0x10) {
                spsStr.append("0");
            }
            spsStr.append(Integer.toHexString(v));
            spsStr.append(" ");
        }
        LogUtils.I("Mp4Helper", "getH264Csd: sps size = " + spsSize + " value = " + spsStr.toString());
        StringBuilder ppsStr = new StringBuilder();
        for (int i = 0; i < ppsSize; i++) {
            int v = ppsValue[i] & 0xFF;
            if (v < 0x10) {
                ppsStr.append("0");
            }
            ppsStr.append(Integer.toHexString(v));
            ppsStr.append(" ");
        }
        LogUtils.I("Mp4Helper", "getH264Csd: pps size = " + ppsSize + " value = " + ppsStr.toString());

        return resList;
    }

    /**
     * The HEVC NAL type is bits 1 to 6 of the header byte, (b >> 1) & 0x3F; e.g. 0x40 gives 32
     * (VPS), 0x42 gives 33 (SPS) and 0x44 gives 34 (PPS). The method finds VPS, then SPS, then
     * PPS, each after the previous one, then the next start code of any type. It returns one array
     * from the VPS start code up to that point, or null if any step fails.
     */
    private static byte[] extractH265Csd(byte[] videoData,int length) {
        int vos = -1;
        int vw = 0;
        for (int i = vw; i < length - 4; i++) {
            if (H265_START_CODE[0] == videoData[i] && H265_START_CODE[1] == videoData[i + 1]
                    && H265_START_CODE[2] == videoData[i + 2]) {
                int type = (videoData[i + 3] >> 1) & 0x3F;
                if (type == 0x20) {
                    if (i > 0 && videoData[i - 1] == 0x00) {
                        vw = 4;
                        vos = i - 1;
                    } else {
                        vw = 3;
                        vos = i;
                    }
                    break;
                }
            }
        }
        if (vos == -1) {
            LogUtils.E("Mp4Helper", "getH265Csd: vps == -1");
            return null;
        }

        int s = -1;
        for (int i = vos + vw; i < length - 4; i++) {
            if (H265_START_CODE[0] == videoData[i] && H265_START_CODE[1] == videoData[i + 1]
                    && H265_START_CODE[2] == videoData[i + 2]) {
                int type = (videoData[i + 3] >> 1) & 0x3F;
                if (type == 0x21) {
                    if (videoData[i - 1] == 0x00) {
                        vw = 4;
                        s = i - 1;
                    } else {
                        vw = 3;
                        s = i;
                    }
                    break;
                }
            }
        }
        if (s == -1) {
            LogUtils.E("Mp4Helper", "getH265Csd: sps == -1");
            return null;
        }

        int pps = -1;
        for (int i = s + vw; i < length - 4; i++) {
            if (H265_START_CODE[0] == videoData[i] && H265_START_CODE[1] == videoData[i + 1]
                    && H265_START_CODE[2] == videoData[i + 2]) {
                int type = (videoData[i + 3] >> 1) & 0x3F;
                if (type == 0x22) {
                    if (videoData[i - 1] == 0x00) {
                        pps = i - 1;
                    } else {
                        vw = 3;
                        pps = i;
                    }
                    break;
                }
            }
        }
        if (pps == -1) {
            LogUtils.E("Mp4Helper", "getH265Csd: pps == -1");
            return null;
        }

        int del = -1;
        // Any NAL unit after the PPS ends the copy; if the PPS is the last NAL in the buffer, the
        // method returns null.
        for (int i = pps + vw; i < length - 4; i++) {
            if (H265_START_CODE[0] == videoData[i] && H265_START_CODE[1] == videoData[i + 1]
                    && H265_START_CODE[2] == videoData[i + 2]) {
                if (videoData[i - 1] == 0x00) {
                    del = i - 1;
                } else {
                    del = i;
                }
                break;
            }
        }
        if (del == -1) {
            return null;
        }

        // The length is del - vos, so the array holds VPS, SPS and PPS back to back with their
        // start codes.
        byte[] res = new byte[del - vos];
        System.arraycopy(videoData, vos, res, 0, res.length);
        return res;
    }

}
