package com.tutk.IOTC;

import android.view.Surface;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.ffmpeg.FFmpeg;
import com.tutk.utils.HexUtils;
import com.tutk.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Each instance decodes one AVChannel for one Camera; the FFmpeg instance and Surface that run
 * creates are owned by that run and released when it exits.
 */
public class SoftwareVideoDecoder extends Thread {
    private String filterCmd;
    private boolean isFragmented;
    /**
     * Sum of the lengths of the fragments in pendingFragments, which sizes the joined buffer; it
     * is reset to 0 after the joined buffer is decoded.
     */
    private int jointFrameSize;
    private Camera mCamera;
    private AVChannel mChannel;
    /**
     * Hex text compared with the first and last two bytes of each codec 79 payload; a payload that
     * starts and ends with these is whole, and anything else is treated as a fragment.
     */
    private String startMarker = "ffd8";
    private String endMarker = "ffd9";
    private byte[] jointFrameBuffer = null;
    /**
     * Codec 79 fragments of the frame being assembled, kept in arrival order and cleared after the
     * joined buffer is decoded.
     */
    private List<byte[]> pendingFragments = new ArrayList<>();
    /**
     * Monitor the loop waits on while the queue is empty; stopThread notifies it so the wait ends
     * early.
     */
    private final Object lock = new Object();
    /**
     * Cleared by stopThread; volatile so the decoding thread sees the change on its next loop
     * check.
     */
    private volatile boolean running = true;
    private boolean started = false;
    private int lastTimeStamp = 0;
    private long lastFrameTimestamp = 0;
    /**
     * Output choice read by run: 1 pairs with a YUV listener, 2 and 3 pair with an RGB listener,
     * and 0 and 2 make the loop call renderFrame after each decode.
     */
    private int decodeMode = 0;
    private final String debugLogTag = "Debug_ThreadDecodeVideo" + "o";
    private final String logTag = "IOTCamera_ThreadDecodeVideo";
    private Camera.ConnectState state = Camera.ConnectState.DEFAULT;
    /**
     * Set by setFilter on any thread and consumed once by the decoding thread; because it is
     * volatile and written last, it also publishes filterCmd and mDestroyAVFilter to the reader.
     */
    private volatile boolean cmdFilter = false;
    private boolean mDestroyAVFilter = false;

    /**
     * Stores the channel and camera; run checks both for null before doing any work.
     */
    public SoftwareVideoDecoder(AVChannel channel, Camera Camera) {
        this.mCamera = null;
        this.mChannel = null;
        this.mChannel = channel;
        this.mCamera = Camera;
    }

    /**
     * Sets decodeMode, which picks the callback and Surface setup when the decoder is opened and
     * what RGB listeners receive per frame, so it should be set before start.
     */
    public void setOutputFormat(int state) {
        this.decodeMode = state;
    }

    @Override
    public void run() {
        // Without a channel or camera the thread ends before creating any decoder state.
        if (this.mChannel == null) {
            LogUtils.E("IOTCamera_ThreadDecodeVideo", " ThreadSoftwareDecodeVideo mAVChannel == null) exit===");
            return;
        }
        LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + ",===ThreadSoftwareDecodeVideo start=== " + this.mChannel.getChannel());
        if (this.mCamera == null) {
            LogUtils.E("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + "===ThreadSoftwareDecodeVideo mCamera==null exit===");
            return;
        }
        System.gc();
        // Each loop keeps only the last listener in its list, and listeners are captured once
        // here, so any added after start are not used by this thread.
        InterfaceCtrl.OnDecoderYuvListener onDecoderYuvListener = null;
        if (this.mCamera != null) {
            for (int i = 0; i < this.mCamera.getYuvListeners().size(); i++) {
                onDecoderYuvListener = this.mCamera.getYuvListeners().get(i);
                LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + "---软解 onDecoderYuvListener---" + onDecoderYuvListener);
            }
        }
        InterfaceCtrl.OnDecoderRgbListener onDecoderRgbListener = null;
        if (this.mCamera != null) {
            for (int i = 0; i < this.mCamera.getRgbListeners().size(); i++) {
                onDecoderRgbListener = this.mCamera.getRgbListeners().get(i);
                LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + "---软解 onDecoderRgbListener---" + onDecoderRgbListener);
            }
        }
        // The per-second display counter and the channel FPS start from zero for this run.
        this.mCamera.setDispFrmPreSec(0);
        this.lastTimeStamp = 0;
        if (this.mChannel != null) {
            this.mChannel.VideoFPS = 0;
        }
        FFmpeg fFmpeg = new FFmpeg();
        int[] dimensions = new int[2];
        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss|SSS").setTimeZone(TimeZone.getDefault());
        long lastResetTime = 0;
        Surface surface = null;
        // frameInterval is the per-frame time budget in ms and keeps its last value while
        // VideoAllFPS is 0; overrun carries decode time above 32 ms into the next frame's sleep.
        int frameInterval = 0;
        int overrun = 0;
        // Exits when stopThread clears running, or when the channel's threadDecVideo is replaced,
        // so assigning a new decoder thread retires this one at its next pass.
        while (true) {
            if (!this.running) {
                break;
            } else if (this != this.mChannel.threadDecVideo) {
                break;
            } else {
                int queued = 0;
                byte[] decoded = null;
                byte[] renderedFrame = null;
                if (this.mChannel != null && this.mChannel.VideoFrameQueue != null) {
                    queued = this.mChannel.VideoFrameQueue.getCount();
                }
                if (queued > 0) {
                    AVFrame frame = this.mChannel.VideoFrameQueue.removeHead();
                    if (frame != null) {
                        int frmSize = frame.getFrmSize();
                        // after frames were dropped, skip P frames until the next I frame
                        if ((this.state != Camera.ConnectState.START || frame.isIFrame() || frame.getCodecId() == 79) ? false : true) {
                            // Skipped frames are still reported to both decode listeners, with the
                            // fifth argument false and the sixth true.
                            if (this.mCamera.getDecodeListener() != null) {
                                this.mCamera.getDecodeListener().onDecodeResult(this.mCamera, this.mChannel.getChannel(), (int) frame.getFrmNo(), frame.getTimeStamp(), false, true, frame.isIFrame(), true);
                            }
                            if (this.mCamera.getSimpleDecodeListener() != null) {
                                this.mCamera.getSimpleDecodeListener().onDecodeResult(this.mCamera, this.mChannel.getChannel(), (int) frame.getFrmNo(), frame.getTimeStamp(), false, true, frame.isIFrame(), true);
                            }
                        } else {
                            if (this.mChannel != null && this.mChannel.VideoAllFPS != 0) {
                                // Caps the interval at 66 ms: 15 fps gives 1000/15 = 66, 30 fps
                                // gives 33, and 10 fps gives 100, which is cut to 66.
                                frameInterval = Math.min(66, 1000 / this.mChannel.VideoAllFPS);
                            }
                            // Time budget left after the queued frames are counted. At 15 fps
                            // (interval 66), sync offset 0 and 10 queued frames: 1000 - 660 + 0 -
                            // 66 = 274.
                            int syncTime = ((1000 - (queued * frameInterval)) + (this.mCamera.getDecoderConfig() != null ? this.mCamera.getDecoderConfig().getSyncOffset() : 0)) - frameInterval;
                            if (syncTime < 0 && !frame.isIFrame() && queued * frameInterval > 1500) {
                                this.state = Camera.ConnectState.START;
                                LogUtils.I(this.debugLogTag, "AVChannel:" + this.mChannel.getChannel() + " ,每帧同步时间小于0，并且是P帧，视频缓存总时间大于1.5秒，就触发丢帧机制");
                            } else {
                                this.state = Camera.ConnectState.DEFAULT;
                                // Opens or reopens the decoder when the channel flags a changed
                                // view that has a SurfaceTexture. The previous decoder is stopped
                                // and its Surface released first, then a new decoder is started
                                // for this frame's codec id.
                                if (this.mChannel.getmTextureView() != null && this.mChannel.getmTextureView().getSurfaceTexture() != null && this.mChannel.ismIsChanged()) {
                                    this.mChannel.setmIsChanged(false);
                                    if (surface != null) {
                                        fFmpeg.stopDecodeVideo();
                                        surface.release();
                                    }
                                    fFmpeg.startDecodeVideo(frame.getCodecId());
                                    LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + ",---开始解码--- CodecId:" + ((int) frame.getCodecId()));
                                    surface = new Surface(this.mChannel.getmTextureView().getSurfaceTexture());
                                    // With a YUV listener, mode 1 uses callback 1 and no Surface.
                                    // With an RGB listener, mode 3 uses callback 3 alone, mode 2
                                    // uses callback 2 plus the Surface, and other modes set
                                    // nothing. In every other case the Surface alone receives the
                                    // output.
                                    if (onDecoderYuvListener != null && this.decodeMode == 1) {
                                        fFmpeg.openDecodeCallback(1);
                                    } else if (onDecoderRgbListener != null) {
                                        if (this.decodeMode == 3) {
                                            fFmpeg.openDecodeCallback(3);
                                        } else if (this.decodeMode == 2) {
                                            fFmpeg.openDecodeCallback(2);
                                            fFmpeg.setSurface(surface);
                                        }
                                    } else {
                                        fFmpeg.setSurface(surface);
                                    }
                                }
                                // When the camera is flagged for no monitor, the decoder is
                                // started without a Surface using callback decodeMode; clearing
                                // the flag makes this happen once.
                                if (this.mCamera.getNoMonitorFlag()) {
                                    this.mCamera.setNoMonitorFlag(false);
                                    fFmpeg.startDecodeVideo(frame.getCodecId());
                                    fFmpeg.openDecodeCallback(this.decodeMode);
                                    LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + ",--开始解码 No Monitor--");
                                }
                                // The filter requested by setFilter is applied here on the
                                // decoding thread, once per request.
                                if (this.cmdFilter) {
                                    this.cmdFilter = false;
                                    boolean startAVFilter = fFmpeg.startAVFilter(this.filterCmd, this.mDestroyAVFilter);
                                    LogUtils.I("tutk_ffmpeg", "startAVFilter  -bb:" + startAVFilter);
                                }
                                int fragmentIndex = 0;
                                // codec 79 frames may arrive split; they are joined by their start and end markers
                                if (frame.getCodecId() == 79) {
                                    // Only the first and last two bytes are compared, as four hex
                                    // digits each.
                                    String hex = HexUtils.toHexString(frame.frmData);
                                    String head = hex.substring(0, 4);
                                    String end = hex.substring(hex.length() - 4);
                                    LogUtils.I("IOTCamera_ThreadDecodeVideo", "no = " + frame.getFrmNo() + ", head = " + head + ", end = " + end + ", size = " + frame.getFrmSize());
                                    if (this.startMarker.equals(head) && this.endMarker.equals(end)) {
                                        this.isFragmented = false;
                                    } else {
                                        this.isFragmented = true;
                                        // The first and middle fragments are kept; the last one joins them.
                                        if (this.startMarker.equals(head) || !this.endMarker.equals(end)) {
                                            // continue returns to the top of the loop without
                                            // decoding or reporting; the fragment's data stays
                                            // referenced from pendingFragments.
                                            this.pendingFragments.add(frame.frmData);
                                            this.jointFrameSize += frame.frmData.length;
                                            continue;
                                        } else {
                                            if (this.endMarker.equals(end)) {
                                                this.pendingFragments.add(frame.frmData);
                                                this.jointFrameSize += frame.frmData.length;
                                            }
                                            // Copies the fragments end to end in arrival order;
                                            // pieces of 1000, 1000 and 500 bytes give a 2500-byte
                                            // buffer, with copies at offsets 0, 1000 and 2000.
                                            if (this.pendingFragments.size() > 0 && this.jointFrameSize > 0) {
                                                this.jointFrameBuffer = new byte[this.jointFrameSize];
                                                int offset = 0;
                                                while (fragmentIndex < this.pendingFragments.size()) {
                                                    byte[] fragment = this.pendingFragments.get(fragmentIndex);
                                                    System.arraycopy(fragment, 0, this.jointFrameBuffer, offset, fragment.length);
                                                    offset += fragment.length;
                                                    fragmentIndex++;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Frames with no payload size are neither decoded nor passed to
                                // the listeners below.
                                if (frmSize > 0) {
                                    long decodeStart = System.currentTimeMillis();
                                    // A joined buffer is decoded once and then discarded along
                                    // with its fragments, so the next codec 79 fragment starts a
                                    // fresh assembly.
                                    if (this.isFragmented && this.jointFrameBuffer != null && this.jointFrameBuffer.length > 0) {
                                        decoded = fFmpeg.decodeOneFrame(this.jointFrameBuffer, this.jointFrameBuffer.length, dimensions);
                                        this.pendingFragments.clear();
                                        this.jointFrameBuffer = null;
                                        this.jointFrameSize = 0;
                                    } else {
                                        decoded = fFmpeg.decodeOneFrame(frame.frmData, frame.frmData.length, dimensions);
                                    }
                                    // decodeOneFrame writes width and height into dimensions; the
                                    // decode listeners are told the frame succeeded when the width
                                    // is above zero.
                                    this.mChannel.mVideoWith = dimensions[0];
                                    this.mChannel.mVideoHeight = dimensions[1];
                                    if (this.mCamera.getDecodeListener() != null) {
                                        this.mCamera.getDecodeListener().onDecodeResult(this.mCamera, this.mChannel.getChannel(), (int) frame.getFrmNo(), frame.getTimeStamp(), this.mChannel.mVideoWith > 0, false, frame.isIFrame(), true);
                                    }
                                    if (this.mCamera.getSimpleDecodeListener() != null) {
                                        this.mCamera.getSimpleDecodeListener().onDecodeResult(this.mCamera, this.mChannel.getChannel(), (int) frame.getFrmNo(), frame.getTimeStamp(), this.mChannel.mVideoWith > 0, false, frame.isIFrame(), true);
                                    }
                                    // Only frames with both dimensions above zero are rendered,
                                    // paced, counted and passed on to the data listeners.
                                    if (this.mChannel.mVideoWith > 0 && this.mChannel.mVideoHeight > 0) {
                                        if (this.decodeMode == 0 || this.decodeMode == 2) {
                                            renderedFrame = fFmpeg.renderFrame(null, null, null, 0, 0, true);
                                        }
                                        // A pending snapshot request is served at the current
                                        // dimensions and is cleared afterwards whether or not it
                                        // succeeded; completion listeners hear only of success.
                                        if (this.mChannel.isSnapshot && this.mChannel.mIHardSnapshot != null) {
                                            boolean hardSnapshot = this.mChannel.mIHardSnapshot.hardSnapshot(this.mChannel.snapPath, Camera.DEFAULT_BITMAP_PIXELS, this.mChannel.mVideoWith, this.mChannel.mVideoHeight);
                                            LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + ",软解截图  getSimpleCameraListener:" + (this.mCamera.getSimpleCameraListener() == null) + "    OnSnapshotComplete()   b:" + hardSnapshot + ",   mVideoWith:" + this.mChannel.mVideoWith + "    mVideoHeight:" + this.mChannel.mVideoHeight);
                                            if (hardSnapshot) {
                                                if (this.mCamera.getCameraListener() != null) {
                                                    this.mCamera.getCameraListener().OnSnapshotComplete();
                                                }
                                                if (this.mCamera.getSimpleCameraListener() != null) {
                                                    this.mCamera.getSimpleCameraListener().OnSnapshotComplete();
                                                }
                                            }
                                            this.mChannel.isSnapshot = false;
                                        }
                                        // elapsed covers decode, render and snapshot time. At 15
                                        // fps with syncTime 274 and 10 ms elapsed, the sleep is
                                        // 274/15 - 10 = 8 ms; with one queued frame, syncTime is
                                        // 868 and the sleep is 57 - 10 = 47 ms. The result is
                                        // clamped to 0 through frameInterval, so a larger backlog
                                        // means shorter sleeps.
                                        long elapsed = System.currentTimeMillis() - decodeStart;
                                        if (elapsed <= 32) {
                                            if (syncTime > 0) {
                                                if (this.mChannel.VideoAllFPS == 0) {
                                                    syncTime -= (int) elapsed;
                                                } else {
                                                    syncTime = ((syncTime / this.mChannel.VideoAllFPS) - (int) elapsed) - overrun;
                                                    overrun = 0;
                                                }
                                                if (syncTime < 0) {
                                                    syncTime = 0;
                                                } else if (syncTime > frameInterval) {
                                                    syncTime = frameInterval;
                                                }
                                                try {
                                                    Thread.sleep(syncTime);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } else {
                                            // Time over 32 ms is subtracted from the next frame's
                                            // sleep, but only on the branch where VideoAllFPS is
                                            // nonzero.
                                            overrun = (int) (elapsed - 32);
                                        }
                                        this.lastFrameTimestamp = System.currentTimeMillis();
                                        this.lastTimeStamp = frame.getTimeStamp();
                                        if (this.mChannel != null) {
                                            this.mChannel.VideoFPS++;
                                        }
                                        // The session count and the per-second display counter
                                        // rise once per displayed frame.
                                        this.mCamera.setSessionCount(this.mCamera.getSessionCount() + 1);
                                        this.mCamera.setDispFrmPreSec(this.mCamera.getDispFrames() + 1);
                                        // Each listener list is iterated while holding that list's
                                        // monitor, so code that changes the list under the same
                                        // monitor waits until the callbacks finish.
                                        synchronized (this.mCamera.getIotcListeners()) {
                                            for (int i = 0; i < this.mCamera.getIotcListeners().size(); i++) {
                                                this.mCamera.getIotcListeners().get(i).receiveFrameData(this.mCamera, this.mChannel.getChannel(), this.mChannel.mVideoWith, this.mChannel.mVideoHeight, frame.isIFrame());
                                            }
                                        }
                                        synchronized (this.mCamera.getSimpleIotcListeners()) {
                                            for (int i = 0; i < this.mCamera.getSimpleIotcListeners().size(); i++) {
                                                this.mCamera.getSimpleIotcListeners().get(i).receiveFrameData(this.mCamera, this.mChannel.getChannel(), this.mChannel.mVideoWith, this.mChannel.mVideoHeight, frame.isIFrame());
                                            }
                                        }
                                        synchronized (this.mCamera.getVideoDataListeners()) {
                                            int i = 0;
                                            while (i < this.mCamera.getVideoDataListeners().size()) {
                                                this.mCamera.getVideoDataListeners().get(i).onReceiveVideoData(this.mCamera, this.mChannel.getChannel(), frame.frmData, decoded, frame.getTimeStamp(), frame.isIFrame());
                                                i++;
                                            }
                                        }
                                        synchronized (this.mCamera.getSimpleVideoDataListeners()) {
                                            for (int i = 0; i < this.mCamera.getSimpleVideoDataListeners().size(); i++) {
                                                this.mCamera.getSimpleVideoDataListeners().get(i).onReceiveVideoData(this.mCamera, this.mChannel.getChannel(), frame.frmData, decoded, frame.getTimeStamp(), frame.isIFrame());
                                            }
                                        }
                                        if (this.mCamera.getSimpleKysdkListeners().size() > 0) {
                                            for (int i = 0; i < this.mCamera.getSimpleKysdkListeners().size(); i++) {
                                                this.mCamera.getSimpleKysdkListeners().get(i).TK_UpdateDecodedSuccess(this.mCamera, this.mChannel.getChannel(), frame.isIFrame(), false, true);
                                            }
                                        }
                                        // The YUV listener gets the raw decoder output; the RGB
                                        // listener gets the raw output in mode 3 and the
                                        // renderFrame result in mode 2.
                                        if (onDecoderYuvListener != null) {
                                            onDecoderYuvListener.outputDecodeVideoYUVData(this.mCamera, decoded, this.mChannel.mVideoWith, this.mChannel.mVideoHeight, frame.getTimeStamp(), this.mChannel.getChannel());
                                        }
                                        if (onDecoderRgbListener != null) {
                                            if (this.decodeMode == 3) {
                                                onDecoderRgbListener.outputDecodeVideoRGBData(this.mCamera, decoded, this.mChannel.mVideoWith, this.mChannel.mVideoHeight, frame.getTimeStamp(), this.mChannel.getChannel(), true);
                                            } else if (this.decodeMode == 2) {
                                                onDecoderRgbListener.outputDecodeVideoRGBData(this.mCamera, renderedFrame, this.mChannel.mVideoWith, this.mChannel.mVideoHeight, frame.getTimeStamp(), this.mChannel.getChannel(), true);
                                            }
                                        }
                                        // lastResetTime starts at 0, so the first displayed frame
                                        // resets the receive and display per-second counters; they
                                        // are reset again once more than 60 s have passed.
                                        long now = System.currentTimeMillis();
                                        if (now - lastResetTime > 60000) {
                                            this.mCamera.setRecvFrmPreSec(0);
                                            this.mCamera.setDispFrmPreSec(0);
                                            lastResetTime = now;
                                        }
                                    } else if (this.mCamera.getSimpleKysdkListeners().size() > 0) {
                                        for (int i = 0; i < this.mCamera.getSimpleKysdkListeners().size(); i++) {
                                            this.mCamera.getSimpleKysdkListeners().get(i).TK_UpdateDecodedSuccess(this.mCamera, this.mChannel.getChannel(), frame.isIFrame(), false, false);
                                        }
                                    }
                                    // While recording, the four listed codec ids are recorded from
                                    // the decoder output, skipped when it is null, and codec 79 is
                                    // always written as a key frame. Any other codec records the
                                    // received payload at frmSize.
                                    if (this.mCamera.getLocalRecording(this.mChannel.getChannel()) != null) {
                                        if (this.mCamera.getLocalRecording(this.mChannel.getChannel()).isRecording()) {
                                            if (frame.getCodecId() == 79 || frame.getCodecId() == 76 || frame.getCodecId() == 81 || frame.getCodecId() == 82) {
                                                if (decoded != null) {
                                                    if (frame.getCodecId() == 79) {
                                                        this.mCamera.getLocalRecording(this.mChannel.getChannel()).writeVideoFrame(decoded, decoded.length, true);
                                                    } else {
                                                        this.mCamera.getLocalRecording(this.mChannel.getChannel()).writeVideoFrame(decoded, decoded.length, frame.isIFrame());
                                                    }
                                                }
                                            } else {
                                                this.mCamera.getLocalRecording(this.mChannel.getChannel()).writeVideoFrame(frame.frmData, frmSize, frame.isIFrame());
                                            }
                                        } else if (frame.getCodecId() != 79 && frame.getCodecId() != 76 && frame.getCodecId() != 81) {
                                            frame.getCodecId();
                                        }
                                    }
                                }
                                // Drops the frame's payload reference once it has been used;
                                // buffered fragments never reach this line and keep theirs.
                                frame.frmData = null;
                            }
                        }
                    }
                } else {
                    if (this.state == Camera.ConnectState.READY) {
                        this.state = Camera.ConnectState.START;
                    }
                    try {
                        // Waits up to 4 ms for new frames; stopThread's notify ends the wait at
                        // once.
                        synchronized (this.lock) {
                            this.lock.wait(4L);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // After the loop, the Surface and decoder are released and the channel's TextureView and
        // dimensions are cleared, so a later decoder cannot render until the channel is given a
        // view again.
        if (surface != null) {
            surface.release();
        }
        fFmpeg.stopDecodeVideo();
        this.mChannel.setmTextureView(null);
        this.mChannel.mVideoWith = 0;
        this.mChannel.mVideoHeight = 0;
        System.gc();
        LogUtils.I("IOTCamera_ThreadDecodeVideo", "AVChannel:" + this.mChannel.getChannel() + ",===ThreadSoftwareDecodeVideo exit=== " + this.mChannel.getChannel());
    }

    /**
     * Clears running first, then notifies the lock so an idle wait returns and the flag is seen;
     * the thread finishes its current frame before cleaning up.
     */
    public void stopThread() {
        this.running = false;
        synchronized (this.lock) {
            this.lock.notify();
        }
    }

    /**
     * Stores a filter request for the decoding thread, which applies it before the next decoded
     * frame; a second call made before then replaces the first.
     */
    public void setFilter(String filterCmd, boolean destroyFilter) {
        this.filterCmd = filterCmd;
        this.mDestroyAVFilter = destroyFilter;
        this.cmdFilter = true;
        LogUtils.I("tutk_ffmpeg", " TK_startAVFilter      startAVFilter   cmdFilter:" + this.filterCmd);
    }
}
