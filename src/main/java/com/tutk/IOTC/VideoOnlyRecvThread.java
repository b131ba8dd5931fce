/*
 * Pulls one channel's encoded video frames off the AV connection and passes them, undecoded, to
 * the camera's video data, simple video data and simple KYSDK listeners. run first polls until the
 * camera has a session and the channel an AV index, then clears the AV video buffer and queues
 * IOCtrl 511 with the channel's stream payload. Reading stops when stopThread clears running or
 * the channel's threadOnlyRecvVideoFrame no longer points at this thread. On exit, IOCtrl 767 with
 * the same payload is sent if the session and AV index are still valid.
 */
package com.tutk.IOTC;

import com.tutk.IOTC.camera.InterfaceCtrl;
import com.tutk.utils.LogUtils;

/**
 * Receives a channel's video without decoding it, for when no display runs: each frame goes to
 * the video data listeners and the KYSDK listeners as it arrives.
 */
public class VideoOnlyRecvThread extends Thread {
    private static final String TAG = "IOTCamera_ThreadOnlyRecvVideo";
    /**
     * Receive buffer of 16,384,000 bytes, reused for every read; each frame is copied out of it
     * before it is passed on.
     */
    private static final int BUF_SIZE = 16384000;
    private final AVChannel channel;
    private final Camera camera;
    private final boolean dropUnDecodable;
    /**
     * Volatile, so a stopThread call from another thread is seen by both loops.
     */
    private volatile boolean running;

    public VideoOnlyRecvThread(AVChannel channel, boolean dropUnDecodable, Camera camera) {
        this.channel = channel;
        this.dropUnDecodable = dropUnDecodable;
        this.camera = camera;
    }

    public void stopThread() {
        running = false;
    }

    @Override
    public void run() {
        running = true;
        // Polls every 100 ms on the camera's lock; an interrupt ends the thread before any start
        // command is queued.
        while (running && (camera.getSessionId() < 0 || channel.getAVIndex() < 0)) {
            try {
                synchronized (camera.getLock()) {
                    camera.getLock().wait(100);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
        if (!running) {
            return;
        }
        AVAPIs.avClientCleanVideoBuf(channel.getAVIndex());
        channel.getIOCtrlQueue().enqueue(channel.getAVIndex(), 511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel.getChannel()));

        byte[] buf = new byte[BUF_SIZE];
        byte[] frameInfo = new byte[24];
        int[] outBufSize = new int[1];
        int[] outFrmSize = new int[1];
        int[] outFrmInfoSize = new int[1];
        int[] frmNo = new int[1];
        long prevFrmNo = -1;
        while (running && this == channel.threadOnlyRecvVideoFrame) {
            int ret = AVAPIs.avRecvFrameData2(channel.getAVIndex(), buf, BUF_SIZE, outBufSize, outFrmSize,
                    frameInfo, frameInfo.length, outFrmInfoSize, frmNo);
            if (ret < 0) {
                try {
                    // No frame: waits 4 ms when the data isn't ready yet and 33 ms on any other
                    // error, then reads again.
                    Thread.sleep(ret == AVAPIs.AV_ER_DATA_NOREADY ? 4 : 33);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // Copied out because the next read overwrites buf while listeners may still hold data.
            byte[] data = new byte[ret];
            System.arraycopy(buf, 0, data, 0, ret);
            AVFrame frame = new AVFrame(frmNo[0], (byte) 0, frameInfo, data, ret);
            // prevFrmNo isn't advanced on a drop, so after a gap every non-I-frame is dropped
            // until the next I-frame. Example: last delivered 10, then 12 dropped, 13 dropped (13
            // ≠ 11), I-frame 14 delivered and becomes prevFrmNo. With prevFrmNo starting at -1,
            // the first frame passes only if it is an I-frame or frame 0.
            if (dropUnDecodable && !frame.isIFrame() && frmNo[0] != prevFrmNo + 1) {
                LogUtils.I(TAG, "drop frame " + frmNo[0] + " after " + prevFrmNo);
                continue;
            }
            prevFrmNo = frmNo[0];
            channel.mVideoCodec = frame.getCodecId();
            for (int i = 0; i < camera.getVideoDataListeners().size(); i++) {
                camera.getVideoDataListeners().get(i).onRecvVideoFrame(camera, channel.getChannel(), camera.getRecvFrames(), frmNo[0], frame.isIFrame(), data);
            }
            for (int i = 0; i < camera.getSimpleVideoDataListeners().size(); i++) {
                camera.getSimpleVideoDataListeners().get(i).onRecvVideoFrame(camera, channel.getChannel(), camera.getRecvFrames(), frmNo[0], frame.isIFrame(), data);
            }
            for (int i = 0; i < camera.getSimpleKysdkListeners().size(); i++) {
                InterfaceCtrl.SimpleKYSDKListener listener = camera.getSimpleKysdkListeners().get(i);
                listener.TK_ReceiveFrameData(camera, channel.getChannel(), frameInfo, data);
            }
        }
        if (camera.getSessionId() >= 0 && channel.getAVIndex() >= 0) {
            byte[] stop = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(channel.getChannel());
            AVAPIs.avSendIOCtrl(channel.getAVIndex(), 767, stop, stop.length);
        }
        LogUtils.I(TAG, "===ThreadOnlyRecvVideo exit===");
    }
}
