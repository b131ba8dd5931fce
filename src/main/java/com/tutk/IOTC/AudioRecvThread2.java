/*
 * Receives audio frames for one AV channel and queues them on the channel's AudioFrameQueue. It
 * waits on the camera lock until a session and AV index exist, clears the buffers, queues the
 * start command, then loops on avRecvAudioData, wrapping each frame in an AVFrame and passing it
 * to listeners when audio data output is on. When stopped or replaced, it resets the camera retry
 * count and sends the stop command straight to the device.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;

/**
 * 音频接收线程
 */
public class AudioRecvThread2 extends Thread {
    private final String debugTag = "Debug_ThreadRecvAudio" + "u";
    private final String logTag = "IOTCamera_ThreadRecvAudio";
    /**
     * Byte size of the reused receive buffer, passed as the maximum length to avRecvAudioData.
     */
    private final int frameSize = 1280;
    private AVChannel avChannel;
    private Camera camera;
    private int lastRecvResult = 0;
    private volatile boolean running = true;
    private boolean muted = false;

    public AudioRecvThread2(AVChannel channel, Camera camera) {
        this.avChannel = channel;
        this.camera = camera;
    }

    public void stopThread() {
        running = false;
    }

    public void run() {
        LogUtils.I(logTag, "=====ThreadRecvAudio   start ===mAVChannel:" + avChannel.getChannel());
        if (camera == null)
        {
            LogUtils.E(logTag, "===ThreadRecvAudio   mCamera==null     exit------------------");
            return;
        }

        // Waits in 100 ms steps on the camera lock, so a notify on that lock can end a wait early;
        // stopThread also ends the loop.
        while (running && (camera.getSessionId() < 0 || avChannel.getAVIndex() < 0)) {
            try {
                synchronized (camera.getLock()) {
                    camera.getLock().wait(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Byte counter restarted for this run; each received frame adds its length.
        avChannel.AudioBPS = 0;
        byte[] DataFrame = new byte[frameSize];

        byte[] FrameInfoBuf = new byte[24];
        int[] frameNumber = new int[1];

        if (camera.getSessionId() >= 0 && avChannel.getAVIndex() >= 0)
        {
            // Drops audio the SDK buffered before this thread started receiving.
            AVAPIs.avClientCleanAudioBuf(avChannel.getAVIndex());
        }

        if (avChannel == null || avChannel.AudioFrameQueue == null) {
            LogUtils.I(logTag, "mAVChannel.AudioFrameQueue==null   so===ThreadRecvAudio exit===");
            return;
        }
        avChannel.AudioFrameQueue.clear();
        // The start request goes through the IOCtrl queue and only while a session and index are
        // valid; its payload is built from the AV index.
        if (running && camera.getSessionId() >= 0 && avChannel.getAVIndex() >= 0
                && avChannel.getIOCtrlQueue() != null) {
            // 0x300: start audio
            avChannel.getIOCtrlQueue().enqueue(avChannel.getAVIndex(), 768,
                    AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getAVIndex()));
        }

        AVFrame mAVFrame;
        // The loop also ends when the channel's threadRecvAudio points at a different thread. A
        // replaced thread then exits without needing stopThread().
        while (running && this == avChannel.threadRecvAudio) {
            if (camera.getSessionId() < 0 || avChannel.getAVIndex() < 0)
                continue;

            // DataFrame and FrameInfoBuf are reused on every call, and frameNumber[0] receives the
            // frame's number.
            int ret = AVAPIs.avRecvAudioData(avChannel.getAVIndex(), DataFrame, frameSize,
                    FrameInfoBuf, FrameInfoBuf.length, frameNumber);
            lastRecvResult = ret;
            if (ret <= 0) {
                // No data waits 4 ms, a lost frame retries at once, and any other result,
                // including 0, waits 33 ms before the next try.
                switch (ret) {
                    case AVAPIs.AV_ER_DATA_NOREADY:
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case AVAPIs.AV_ER_LOSED_THIS_FRAME:
                        LogUtils.E(debugTag, "avRecvAudioData returns AV_ER_LOSED_THIS_FRAME");
                        break;
                    default:
                        try {
                            Thread.sleep(33);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        LogUtils.E(debugTag, "avRecvAudioData returns " + lastRecvResult);
                        break;
                }
            } else {
                avChannel.AudioBPS += ret;

                // Copied to exact length because DataFrame is overwritten by the next receive; for
                // ret 320, AudioBPS grows by 320 and a 320-byte array is kept.
                byte arrayFrmData[] = new byte[ret];
                System.arraycopy(DataFrame, 0, arrayFrmData, 0, ret);
                mAVFrame = new AVFrame(frameNumber[0], (byte) 0, FrameInfoBuf, arrayFrmData, lastRecvResult);

                // A queue set to null ends the loop, and the frame just built is not queued.
                if (avChannel.AudioFrameQueue == null) {
                    break;
                }
                if (mAVFrame.frmData != null && mAVFrame.frmData.length > 0) {
                    if (avChannel.isOutputAudioData()) {

                        for (int i = 0; i < camera.getSimpleKysdkListeners().size(); i++) {
                            camera.getSimpleKysdkListeners().get(i).TK_ReceiveAudioData(camera, avChannel.getChannel(), FrameInfoBuf, arrayFrmData);
                        }
                    }

                    avChannel.AudioFrameQueue.add(mAVFrame);
                }
            }
        }


        // Reached on stop and on replacement alike.
        camera.setRetryCount(0);

        // Stop is sent directly, not through the IOCtrl queue, and only while the session and
        // index are still valid and no other thread has replaced this one.
        if (camera.getSessionId() >= 0 && avChannel.getAVIndex() >= 0 && (avChannel.threadRecvAudio == this || avChannel.threadRecvAudio == null)) {
            LogUtils.I(logTag, "start avSendIOCtrl(" + avChannel.getAVIndex() + ", 0x301, 0" + avChannel.getAVIndex()
                    + " 00 00 00 00 00 00 00 )");
            byte[] ioCtrlBuf = AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(avChannel.getAVIndex());
            // 0x301: stop audio
            int ret = AVAPIs.avSendIOCtrl(avChannel.getAVIndex(), 769, ioCtrlBuf, ioCtrlBuf.length);
            LogUtils.I(logTag, "avSendIOCtrl(" + avChannel.getAVIndex() + ", 0x301, 0" + avChannel.getAVIndex()
                    + " 00 00 00 00 00 00 00 )  return " + ret);
        }
        LogUtils.I(logTag, "===ThreadRecvAudio exit===");
    }

    public void setMuted(boolean mute) {
        this.muted = mute;
    }
}
