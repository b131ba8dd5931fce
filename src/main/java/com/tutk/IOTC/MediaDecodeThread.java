/*
 * Runs one channel's video through an Android MediaCodec hardware decoder on a dedicated thread.
 * Frames are polled from the VideoMonitor queue and checked for an I-frame and frame-number
 * continuity. Frames are also dropped when the backlog grows, then queued into the codec. Each
 * output buffer is either released for rendering or copied out, converted to I420 or RGBA, and
 * pushed to listeners, with sleeps that pace playback against the backlog. After repeated input or
 * output failures the thread starts a stream restart on another thread and ends; stopDecoding ends
 * it by clearing the volatile running flag checked on every pass.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.libyuv.YuvUtils;
import com.tutk.utils.LogUtils;

import java.nio.ByteBuffer;

public class MediaDecodeThread extends Thread {
    private final String logTag = "IOTCamera_MediaDecodeThread";
    private VideoMonitor monitor;
    /**
     * Written by stopDecoding from another thread and read at the top of each loop pass, hence
     * volatile.
     */
    private volatile boolean running = true;
    private MediaCodecHolder decoder;
    /**
     * Resolved by initChannel from the camera's channel list; stays null when no channel number
     * matches, and the loop then skips every channel-based timing step.
     */
    private AVChannel channel = null;
    private final String debugTag = "Debug_MediaDecodeThread" + "h";
    private final int maxRetries = 3;
    private final int maxOutputErrors = 15;
    private int inputFailCount = 0;
    private int defaultFpsLimit = 5;

    private byte[] yPlane;
    private byte[] uPlane;
    private byte[] vPlane;

    public MediaDecodeThread(VideoMonitor videoMonitor, MediaCodecHolder mediaCodecHolder) {
        monitor = videoMonitor;
        decoder = mediaCodecHolder;
    }

    @Override
    public void run() {

        LogUtils.I(logTag, "AVChannel:" + monitor.getmAVChannel() + ",===start DecodeThread===");
        // Each loop below overwrites the local, so only the last registered listener of each list
        // is kept, and the list is read once, at thread start.
        InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener = null;
        InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener = null;
        if (monitor.getmCamera() != null) {
            for (int i = 0; i < monitor.getmCamera().getYuvListeners().size(); i++) {
                onDecoderYuvListener = monitor.getmCamera().getYuvListeners().get(i);
                LogUtils.I(logTag, "AVChannel:" + monitor.getmAVChannel() + ",---硬解 onDecoderYuvListener---" + onDecoderYuvListener);
            }
        }
        if (monitor.getmCamera() != null) {
            for (int i = 0; i < monitor.getmCamera().getRgbListeners().size(); i++) {
                onDecoderRgbListener = monitor.getmCamera().getRgbListeners().get(i);
                LogUtils.I(logTag, "AVChannel:" + monitor.getmAVChannel() + ",---硬解 onDecoderRgbListener---" + onDecoderRgbListener);
            }
        }
        // Reused for every dequeueOutputBuffer call; it carries the size, offset and presentation
        // time of the latest output buffer.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Wall-clock origin for the presentation-time wait after each successful output.
        long start = System.currentTimeMillis();
        int outIndex = -1;
        // Called once before decoding so that channel and its frame rate are available; if the
        // output format is not ready yet, the width is retried later.
        initChannel();
        // 用来记录最后一个解码帧号
        int last_frame_no = 0;
        // 是否需要等待I帧（为true时丢弃P帧）
        boolean FisReceivedI = true;
        // 每帧的毫秒数
        int millSecondPerFrame = 0; // msec
        // 是否是第一解码帧
        boolean bFirstVideoFrame = false;
        // 上次休眠后的延时时间
        int nLastDeltTimeStamp = 0;
        int sleepTime = 0; // msec
        int decoderTime = 0;
        // Counts consecutive input-buffer misses and is reset only when a frame is queued, so one
        // success restarts the count of 3.
        int inputFailCount = 0;
        int outputErrorCount = 0;
        while (running) {
            // Three input misses in a row, or 15 consecutive output try-again results, hand the
            // stream to a restart on a separate thread. This thread then breaks out and finishes.
            if (inputFailCount == maxRetries || outputErrorCount == maxOutputErrors) {
                // 启动一个新线程去执行 monitor.restartStream()
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        LogUtils.E(debugTag, "AVChannel:" + monitor.getmAVChannel() + ",MediaDecodeThread 切软解");
                        monitor.restartStream();
                    }
                }.start();
                break;
            }
            // Empty queue: poll again every 50 ms instead of spinning.
            if (monitor.getmFrmList().isEmpty()) {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                if (monitor.getmFrmList().size() > 0) {
                    // 获取要解码的帧
                    final AVFrame avFrame = monitor.pollFrame();
                    if (avFrame == null) {
                        continue;
                    }
                    // While waiting for an I-frame, each P-frame is reported to both camera decode
                    // listeners and discarded; the last flag is false here and true for the
                    // discontinuity drop below.
                    if (!avFrame.isIFrame() && FisReceivedI) {
                        if (monitor.getmCamera().getDecodeListener() != null) {
                            monitor.getmCamera().getDecodeListener()
                                    .onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                        }
                        if (monitor.getmCamera().getSimpleDecodeListener() != null) {
                            monitor.getmCamera().getSimpleDecodeListener()
                                    .onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                        }
                        LogUtils.I(debugTag, "AVChannel:" + monitor.getmAVChannel() + "---硬解丢P帧---" + "getmFrmList:" + monitor.getmFrmList().size());
                        continue;
                    }
                    // Accepts the frame only if its number is exactly one past the last accepted
                    // frame, or if it is an I-frame, which always restarts the sequence. Example:
                    // last 10, frame 11 is kept; frame 13 sets the I-frame wait and is dropped,
                    // and every later P-frame is dropped until an I-frame arrives.
                    if (((int) avFrame.getFrmNo()) == last_frame_no + 1 || avFrame.isIFrame()) {
                        // 记录最后一个解码帧（判断帧号是否连续） 为下一帧累加
                        last_frame_no = (int) avFrame.getFrmNo();
                    } else {
                        FisReceivedI = true;
                        if (monitor.getmCamera().getDecodeListener() != null) {
                            monitor.getmCamera().getDecodeListener()
                                    .onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), true);
                        }
                        if (monitor.getmCamera().getSimpleDecodeListener() != null) {
                            monitor.getmCamera().getSimpleDecodeListener().onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), true);
                        }
                        LogUtils.I(debugTag, "AVChannel:" + monitor.getmAVChannel() + "---硬解丢不连续P帧---");
                        continue;
                    }

                    // Milliseconds per frame, capped at 66: 25 fps gives 40 ms, 10 fps gives 100,
                    // which is capped to 66. A frame rate of 0 leaves the previous value, which is
                    // 0 at the start.
                    if (channel != null) {
                        if (channel.VideoAllFPS != 0)
                            millSecondPerFrame = Math.min(66, 1000 / channel.VideoAllFPS); // 平均一个帧多少 millisec
                    }

                    // Backlog in milliseconds, e.g. 30 queued frames at 40 ms each is 1200 ms.
                    int nCurIFramePlayLen = monitor.getmFrmList().size() * millSecondPerFrame; // 视频缓存的长度

                    int nSyncDetla = 0;
                    if (monitor.getmCamera() != null && monitor.getmCamera().getDecoderConfig() != null) {
                        nSyncDetla = monitor.getmCamera().getDecoderConfig().getSyncOffset();
                    }
                    // 帧间延时
                    nSyncDetla = 1000 + nSyncDetla - nCurIFramePlayLen - millSecondPerFrame;

                    // Drops a P-frame only when all three conditions hold. Example: 45 queued
                    // frames at 40 ms give a backlog of 1800 and a budget of -840, so the frame is
                    // dropped with no listener callback. All P-frames up to the next I-frame go
                    // the same way.
                    if (nSyncDetla < 0 && !avFrame.isIFrame() && nCurIFramePlayLen > 1500) {
                        LogUtils.I(debugTag, "AVChannel:" + monitor.getmAVChannel() + ",每帧同步时间小于0，并且是P帧，视频缓存总时间大于1.5秒，就触发丢帧机制");
                        FisReceivedI = true;
                        continue;
                    } else {
                        FisReceivedI = false;
                    }

                    // With no codec the frame has already been polled, so it is simply lost.
                    if (decoder.getMediaCodec() != null) {
                        int inIndex = -1;
                        try {
                            // Waits up to one second for a free input slot; an
                            // IllegalStateException leaves the index at -1 and takes the failure
                            // branch.
                            inIndex = decoder.getMediaCodec().dequeueInputBuffer(1000000);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            LogUtils.E(logTag, "AVChannel:" + monitor.getmAVChannel() + ",IllegalStateException dequeueInputBuffer " + e.getMessage());
                        }
                        if (inIndex >= 0) {
                            ByteBuffer inputBuffer = null;
                            // Older platforms expose the input buffers as an array and the chosen
                            // slot must be cleared by hand; getInputBuffer returns a buffer ready
                            // for writing.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                                inputBuffer = decoder.getMediaCodec().getInputBuffers()[inIndex];
                                inputBuffer.clear();
                            } else {
                                inputBuffer = decoder.getMediaCodec().getInputBuffer(inIndex);
                            }
                            if (inputBuffer == null) {
                                continue;
                            }
                            // 放入数据
                            inputBuffer.put(avFrame.frmData, 0, avFrame.frmData.length);
                            try {
                                // Queued at offset 0 with presentation time 0 and no flags; only
                                // this success resets the input failure count.
                                decoder.getMediaCodec().queueInputBuffer(inIndex, 0, avFrame.frmData.length, 0, 0);
                                inputFailCount = 0;
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // No input slot: the frame is dropped after a 50 ms pause and the
                            // failure is counted toward the restart threshold of 3.
                            SystemClock.sleep(50);
                            if (monitor.getmDecodeListener() != null) {
                                monitor.getmDecodeListener()
                                        .onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, true, avFrame.isIFrame(), false);
                            }
                            LogUtils.E(logTag, "AVChannel:" + monitor.getmAVChannel() + ",IllegalStateException dequeueInputBuffer error ->");
                            inputFailCount += 1;
                            if (monitor.getmCamera().getSimpleKysdkListeners().size() > 0) {
                                for (int i = 0; i < monitor.getmCamera().getSimpleKysdkListeners().size(); i++) {
                                    if (i >= monitor.getmCamera().getSimpleKysdkListeners().size()) {
                                        break;
                                    }
                                    monitor.getmCamera().getSimpleKysdkListeners().get(i).TK_UpdateDecodedSuccess(monitor.getmCamera(), channel.getChannel(), avFrame.isIFrame(), true, false);

                                }
                            }
                            continue;
                        }

                        // 缓存帧较多时不等待
                        SystemClock.sleep(monitor.getmFrmList().size() > 20 ? 0 : 10);
                        // Start of the decode timing; it covers the output wait, the presentation
                        // wait, conversions and listener callbacks.
                        long s = System.currentTimeMillis();
                        try {
                            // Waits up to 10 ms for output. On IllegalStateException the stream is
                            // restarted from this thread and the index is set to -1, the value of
                            // INFO_TRY_AGAIN_LATER, so the pass also counts as an output error.
                            outIndex = decoder.getMediaCodec().dequeueOutputBuffer(info, 10000);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            LogUtils.E(logTag, "AVChannel:" + monitor.getmAVChannel() + ",IllegalStateException dequeueOutputBuffer " + e.getMessage());
                            monitor.restartStream();
                            outIndex = -1;
                        }
                        if (outIndex >= 0) {
                            if (monitor.getmCamera().getSimpleKysdkListeners().size() > 0) {
                                for (int i = 0; i < monitor.getmCamera().getSimpleKysdkListeners().size(); i++) {
                                    if (i >= monitor.getmCamera().getSimpleKysdkListeners().size()) {
                                        break;
                                    }
                                    monitor.getmCamera().getSimpleKysdkListeners().get(i).TK_UpdateDecodedSuccess(monitor.getmCamera(), channel.getChannel(), avFrame.isIFrame(), true, true);

                                }
                            }
                            // 解码成功
                            if (!bFirstVideoFrame) {
                                bFirstVideoFrame = true;
                                // 第一帧回调
                                if (monitor.getSimpleMonitorListener() != null) {
                                    monitor.getSimpleMonitorListener().monitorIsReady(monitor.getmAVChannel(), false);
                                }
                            }

                            if (!monitor.isStartDecode()) {
                                monitor.setStartDecode(true);
                            }
                            // 得到当前帧的时间与起始时间的偏移
                            while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - start) {
                                try {
                                    sleep(100);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Decoded pixels are copied only if a YUV or RGB listener existed when
                            // the thread started; otherwise the buffer goes straight back to the
                            // codec.
                            if (onDecoderYuvListener != null || onDecoderRgbListener != null) {
                                ByteBuffer outputBuffer = null;
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                    outputBuffer = decoder.getMediaCodec().getOutputBuffer(outIndex);
                                } else {
                                    outputBuffer = decoder.getMediaCodec().getOutputBuffers()[outIndex];
                                }
                                if (outputBuffer != null) {
                                    // Copies from the start of the buffer through the end of the
                                    // valid data, so any bytes before info.offset are included.
                                    outputBuffer.position(0);
                                    outputBuffer.limit(info.offset + info.size);
                                    // 创建并复制数据到 byte 数组
                                    byte[] outByte = new byte[outputBuffer.remaining()];
                                    outputBuffer.get(outByte);
                                    // The codec may be cleared elsewhere between calls. The pass
                                    // is then abandoned without releasing the buffer, and the
                                    // output error count is reset.
                                    if (decoder.getMediaCodec() == null) {
                                        outputErrorCount = 0;
                                        continue;
                                    }
                                    // 获取解码后的图像格式
                                    MediaFormat decodedFormat = decoder.getMediaCodec().getOutputFormat();
                                    int format = decodedFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                                    int mVideoWith = decodedFormat.getInteger(MediaFormat.KEY_WIDTH);
                                    int mVideoHeight = decodedFormat.getInteger(MediaFormat.KEY_HEIGHT);
                                    LogUtils.I(debugTag, "AVChannel:" + monitor.getmAVChannel() + ", format = " + format + ", width = " + mVideoWith + ", height = " + mVideoHeight);
                                    // Only semi-planar output is reordered; any other color format
                                    // is passed on as the codec produced it.
                                    if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                        // NV12转换为I420
                                        outByte = convertSemiPlanarToI420(outByte, mVideoWith, mVideoHeight);
                                    }

                                    // An RGB listener takes precedence, and YUV listeners receive
                                    // nothing for that frame. The RGBA array holds 4 bytes per
                                    // pixel, e.g. 1280 x 720 x 4 = 3,686,400 bytes.
                                    if (onDecoderRgbListener != null) {
                                        // 转换为RGBA
                                        byte[] yuvData = outByte;
                                        byte[] rgbaData = new byte[mVideoWith * mVideoHeight * 4];
                                        YuvUtils.nativeI420ToArgb(yuvData, yuvData.length, mVideoWith, mVideoHeight, rgbaData, 0, false);
                                        onDecoderRgbListener.outputDecodeVideoRGBData(monitor.getmCamera(), rgbaData, mVideoWith, mVideoHeight, avFrame.getTimeStamp(), monitor.getmAVChannel(), false);
                                    }else if (onDecoderYuvListener != null && monitor.getmCamera() != null) {
                                        for (int i = 0; i < monitor.getmCamera().getYuvListeners().size(); i++) {
                                            monitor.getmCamera().getYuvListeners().get(i).outputDecodeVideoYUVData(monitor.getmCamera(), outByte, mVideoWith, mVideoHeight, avFrame.getTimeStamp(), monitor.getmAVChannel());
                                        }
                                    }

                                    // Released without rendering because the pixels were already
                                    // copied out.
                                    decoder.getMediaCodec().releaseOutputBuffer(outIndex, false);
                                    outputBuffer.clear();
                                }
                            } else {
                                if (decoder.getMediaCodec() == null) {
                                    outputErrorCount = 0;
                                    continue;
                                }
                                // Released with rendering only when the buffer holds data.
                                decoder.getMediaCodec().releaseOutputBuffer(outIndex, info.size != 0);
                            }
                            // 这里计算解码时间
                            decoderTime = (int) (System.currentTimeMillis() - s);
                            // 这里来判断当前播放的速度
                            if (decoderTime <= 32) {
                                if (nSyncDetla > 0) {
                                    // At 0 fps the whole budget minus the decode time is used; it
                                    // is then clamped to the per-frame time, which may still be 0,
                                    // so no sleep happens.
                                    if (channel != null && channel.VideoAllFPS == 0) {
                                        sleepTime = nSyncDetla - decoderTime;
                                    } else if (channel != null) {
                                        sleepTime = (nSyncDetla / channel.VideoAllFPS) - decoderTime - nLastDeltTimeStamp;
                                        // Carried lag is consumed once and then cleared.
                                        nLastDeltTimeStamp = 0;
                                    }
                                    // Clamp the sleep to between 0 and one frame period; if
                                    // channel is null, the previous pass's sleep time is reused.
                                    if (sleepTime < 0) {
                                        sleepTime = 0;
                                    } else if (sleepTime > millSecondPerFrame) {
                                        sleepTime = millSecondPerFrame;
                                    }
                                    try {
                                        sleep(sleepTime);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // 记录因为解码延时而产生的延时
                                nLastDeltTimeStamp = decoderTime - 32;
                            }

                            // Retries the size lookup until the channel has a nonzero width.
                            if (channel != null && channel.mVideoWith == 0) {
                                initChannel();
                            }

                            System.gc();
                            // 解码监听回调
                            if (monitor.getmDecodeListener() != null) {
                                monitor.getmDecodeListener()
                                        .onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), true, false, avFrame.isIFrame(), false);
                            }

                            if (monitor.getSimpleOnDecodeListener() != null) {
                                monitor.getSimpleOnDecodeListener()
                                        .onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), true, false, avFrame.isIFrame(), false);
                            }
                            // Any successful output restarts the count of 15 consecutive output
                            // errors.
                            outputErrorCount = 0;
                        } else {
                            LogUtils.E(debugTag, "AVChannel:" + monitor.getmAVChannel() + ", 解码失败，outIndex = " + outIndex);
                            if (monitor.getmDecodeListener() != null) {
                                monitor.getmDecodeListener()
                                        .onDecodeResult(monitor.getmCamera(), monitor.getmAVChannel(), (int) avFrame.getFrmNo(), avFrame.getTimeStamp(), false, false, avFrame.isIFrame(), false);
                            }
                            if (monitor.getmCamera().getSimpleKysdkListeners().size() > 0) {
                                for (int i = 0; i < monitor.getmCamera().getSimpleKysdkListeners().size(); i++) {
                                    if (i >= monitor.getmCamera().getSimpleKysdkListeners().size()) {
                                        break;
                                    }
                                    monitor.getmCamera().getSimpleKysdkListeners().get(i).TK_UpdateDecodedSuccess(monitor.getmCamera(), channel.getChannel(), avFrame.isIFrame(), true, false);

                                }
                            }
                            // Only try-again results count toward the limit of 15; other negative
                            // codes neither count nor reset it.
                            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                outputErrorCount++;
                                LogUtils.E(debugTag, "AVChannel:" + monitor.getmAVChannel() + ", outputErrorCount   " + outputErrorCount);
                            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                if (decoder.getMediaCodec() != null) {
                                    MediaFormat outputFormat = decoder.getMediaCodec().getOutputFormat();
                                    int nFrameWidth = outputFormat.getInteger("width");
                                    int nFrameHeight = outputFormat.getInteger("height");

                                    if (outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-right"))
                                        nFrameWidth = outputFormat.getInteger("crop-right") + 1 - outputFormat.getInteger("crop-left");
                                    if (outputFormat.containsKey("crop-top") && outputFormat.containsKey("crop-bottom"))
                                        nFrameHeight = outputFormat.getInteger("crop-bottom") + 1 - outputFormat.getInteger("crop-top");
                                    monitor.setVideoWidth(nFrameWidth);
                                    monitor.setVideoHeight(nFrameHeight);
                                    if (monitor.getmCamera() != null) {
                                        // This loop variable hides the channel field; the matching
                                        // channel object is updated in place and the field is left
                                        // as it is.
                                        for (AVChannel channel : monitor.getmCamera().getmAVChannels()) {
                                            if (channel.getChannel() == monitor.getmAVChannel()) {

                                                channel.mVideoWith = nFrameWidth;
                                                channel.mVideoHeight = nFrameHeight;
                                                break;
                                            }
                                        }
                                    }
                                    // 获取硬解支持的最大宽高
                                    String msg = CodecSpecs.getMaxSize(monitor.getmMimeType()); // 获取宽高
                                    if (msg != null) {
                                        String MaxWidth = msg.substring(0, msg.indexOf("x"));
                                        String MaxHeight = msg.substring(msg.indexOf("x") + 1, msg.length());

                                        LogUtils.I(logTag, " current " + monitor.getVideoWidth() + "x" + monitor.getVideoHeight() + " mMimeType " + monitor.getmMimeType());
                                        LogUtils.I(logTag, " Max " + MaxWidth + "x" + MaxHeight + " mMimeType " + monitor.getmMimeType());
                                        // 当前设备的分辨率大于最大硬解分辨率
                                        if (Integer.parseInt(MaxWidth) < monitor.getVideoWidth() || Integer.parseInt(MaxHeight) < monitor.getVideoHeight()) {
                                            monitor.restartStream();
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        LogUtils.I(logTag, "AVChannel:" + monitor.getmAVChannel() + ",===stop DecodeThread===");
    }

    /**
     * Binds channel to the camera entry whose number equals the monitor's channel number, then
     * copies the codec's output size into it using the same crop rule as the format-change branch.
     * Without a camera or a match it returns early and leaves the previous binding in place.
     * getOutputFormat can throw IllegalStateException before the codec is ready; that is only
     * logged, so the width stays 0 and the loop calls this again.
     */
    public void initChannel() {
        if (monitor.getmCamera() != null) {
            boolean found = false;
            for (AVChannel at : monitor.getmCamera().getmAVChannels()) {
                if (at.getChannel() == monitor.getmAVChannel()) {
                    this.channel = at;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return;
            }
        } else {
            return;
        }

        if (decoder.getMediaCodec() != null) {
            try {
                MediaFormat outputFormat = decoder.getMediaCodec().getOutputFormat();
                channel.mVideoWith = outputFormat.getInteger(MediaFormat.KEY_WIDTH);
                channel.mVideoHeight = outputFormat.getInteger(MediaFormat.KEY_HEIGHT);

                if (outputFormat.containsKey("crop-left") && outputFormat.containsKey("crop-right"))
                    channel.mVideoWith = outputFormat.getInteger("crop-right") + 1 - outputFormat.getInteger("crop-left");
                if (outputFormat.containsKey("crop-top") && outputFormat.containsKey("crop-bottom"))
                    channel.mVideoHeight = outputFormat.getInteger("crop-bottom") + 1 - outputFormat.getInteger("crop-top");
                LogUtils.I(logTag, "MediaDecodeThread 1  mVideoWith = " + channel.mVideoWith + "   mVideoHeight:" + channel.mVideoHeight + "   getChannel：" + channel.getChannel());
            } catch (IllegalStateException e) {
                e.printStackTrace();
                LogUtils.E(logTag, "initChannel Error = " + e.toString());
            }
        }
    }

    /**
     * Only asks the loop to end; the thread finishes after its current pass, which may include a
     * codec wait of up to one second.
     */
    public void stopDecoding() {
        running = false;
    }

    /**
     * Reorders a frame with a full Y plane followed by interleaved U,V byte pairs into I420: Y,
     * then all U bytes, then all V bytes. It expects width * height * 3 / 2 tightly packed bytes
     * and even dimensions. Example: width 4, height 2 gives frameSize 8, chroma 2, a 12-byte
     * result, and a loop over i = 0 and 2. It also keeps separate per-plane copies in the fields,
     * replaced on each call.
     */
    private byte[] convertSemiPlanarToI420(byte[] nv12Data, int width, int height) {
        int frameSize = width * height;
        int chromaSize = frameSize / 4;
        byte[] i420Data = new byte[frameSize * 3 / 2];

        // 复制Y平面
        System.arraycopy(nv12Data, 0, i420Data, 0, frameSize);

        int uIndex = 0;
        int vIndex = 0;

        // 解析U和V平面
        for (int i = 0; i < frameSize / 2; i += 2) {
            // Even bytes after the Y plane go to the U section, odd bytes to the V section at
            // frameSize * 5 / 4.
            i420Data[frameSize + uIndex] = nv12Data[frameSize + i];      // U分量
            i420Data[frameSize * 5 / 4 + vIndex] = nv12Data[frameSize + i + 1]; // V分量
            uIndex++;
            vIndex++;
        }

        // 初始化Y、U、V数据数组
        yPlane = new byte[frameSize];
        uPlane = new byte[chromaSize];
        vPlane = new byte[chromaSize];

        // 解析YUV420数据
        System.arraycopy(i420Data, 0, yPlane, 0, frameSize);
        System.arraycopy(i420Data, frameSize, uPlane, 0, chromaSize);
        System.arraycopy(i420Data, frameSize + chromaSize, vPlane, 0, chromaSize);
        return i420Data;
    }
}
