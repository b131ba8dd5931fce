/*
 * Receives IOCtrl messages for one AV channel, updates channel settings for a few message types,
 * and passes every message to the camera's listeners. After waiting on the camera lock for a
 * session and AV index, it blocks in avRecvIOCtrl with a 10 s timeout and copies the payload to
 * its exact length. Audio format, flow info and security mode messages are handled, then both
 * listener lists are notified. An error result or a missing session each causes a 100 ms pause
 * before the next try, and toHexString formats payloads for the log.
 */
package com.tutk.IOTC;

import com.tutk.utils.LogUtils;
import com.tutk.utils.SPUtil;

/**
 * IOCTRL信息接收线程
 */
public class IOCtrlRecvThread extends Thread {
    private final String debugTag = "Debug_ThreadRecvIOCtrl" + "v";
    private final String logTag = "IOTCamera_ThreadRecvIOCtrl";
    /**
     * Timeout in ms handed to avRecvIOCtrl on each call.
     */
    private final int ioctrlTimeout = 10000;
    private volatile boolean running = true;
    private AVChannel avChannel;
    private Camera camera;

    public IOCtrlRecvThread(AVChannel channel, Camera camera) {
        this.avChannel = channel;
        this.camera = camera;
    }

    public void stopThread() {
        running = false;
    }


    public void run() {
        LogUtils.I(logTag, "=====ThreadRecvIOCtrl   start ===");
        if (camera == null) {
            LogUtils.E(logTag, "===ThreadRecvIOCtrl mCamera==null exit===");
            return;
        }

        // Polls in 1000 ms waits on the camera lock until a session and AV index exist or the
        // thread is stopped.
        while (running && (camera.getSessionId() < 0 || avChannel.getAVIndex() < 0)) {
            try {
                synchronized (camera.getLock()) {
                    camera.getLock().wait(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        while (running) {
            if (camera.getSessionId() >= 0 && avChannel.getAVIndex() >= 0) {
                int[] ioType = new int[1];
                // Its length is passed to the receive call, so no payload longer than 1024 bytes
                // is taken in.
                byte[] ioCtrlBuf = new byte[1024];

                int ret = AVAPIs.avRecvIOCtrl(avChannel.getAVIndex(), ioType, ioCtrlBuf, ioCtrlBuf.length, ioctrlTimeout);
                if (ret >= 0) {
                    LogUtils.I(logTag, "avRecvIOCtrl(" + avChannel.getAVIndex()
                            + ", 0x" + Integer.toHexString(ioType[0]) + ", " + toHexString(ioCtrlBuf, ret) + ")");
                    // Trimmed copy so handlers and listeners see only the ret bytes received.
                    byte[] ioCtrlData = new byte[ret];
                    System.arraycopy(ioCtrlBuf, 0, ioCtrlData, 0, ret);

                    switch (ioType[0]) {
                        case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP:
                            // Payload needs 12 bytes: channel and format as little-endian ints at
                            // 0 and 4, then single bytes at 8 to 11; shorter payloads skip this
                            // handling but still reach listeners.
                            if (ioCtrlData.length < 12)
                                break;
                            int channel = Packet.byteArrayToInt_Little(ioCtrlData, 0);
                            int format = Packet.byteArrayToInt_Little(ioCtrlData, 4);
                            byte sample = ioCtrlData[8];
                            byte bitdata = ioCtrlData[9];
                            byte channels = ioCtrlData[10];
                            byte avservchannel = ioCtrlData[11];

                            LogUtils.I(logTag, "IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP"
                                    + " channel = " + channel
                                    + ", format = " + format
                                    + ", sample = " + sample
                                    + ", bitdata = " + bitdata
                                    + ", channels = " + channels
                                    + ", avservchannel = " + avservchannel);

                            // Only the first channel whose number matches is updated; a channel
                            // with a custom format keeps its codec and sample rate, though
                            // avservchannel is always set.
                            for (AVChannel ch : camera.getmAVChannels()) {
                                if (ch.getChannel() == channel) {
                                    if (!ch.isCustomFormat) {
                                        ch.mAudioSpeakCodec = format;
                                        ch.setSampleRate(sample);
                                    }

                                    ch.setAvservchannel(avservchannel);
                                    break;
                                }
                            }
                            break;

                        case 912: // flow info request; answered with 913
                            // Needs 8 bytes: the channel and the interval, both little-endian
                            // ints.
                            if (ioCtrlData.length < 8)
                                break;
                            int flowChannel = Packet.byteArrayToInt_Little(ioCtrlData, 0);
                            int flowInfoInterval = Packet.byteArrayToInt_Little(ioCtrlData, 4);
                            for (AVChannel ch : camera.getmAVChannels()) {
                                if (ch.getChannel() == flowChannel) {
                                    ch.flowInfoInterval = flowInfoInterval;
                                    // The 913 reply goes out on this thread's channel, while its
                                    // content names the requested channel and the interval just
                                    // stored.
                                    camera.TK_sendIOCtrlToChannel(avChannel.getChannel(), 913,
                                            AVIOCTRLDEFs.SMsgAVIoctrlGetFlowInfoResp.parseContent(flowChannel, ch.flowInfoInterval));
                                    break;
                                }
                            }
                            break;
                        case 32770:
                            // Stores 2 under a key made by joining the prefix, device UID and
                            // channel number as text, so channel 0 yields prefix + UID + "0".
                            SPUtil.put(Camera.SP_SECURITY_MODE + camera.getDevUID() + avChannel.getChannel(), 2);
                            break;
                    }

                    // Every received message reaches both listener lists, whether handled above or
                    // not.
                    for (int i = 0; i < camera.getIotcListeners().size(); i++) {
                        camera.getIotcListeners().get(i).receiveIOCtrlData(camera,avChannel.getChannel(),ioType[0],ioCtrlData);
                    }
                    for (int i = 0; i < camera.getSimpleIotcListeners().size(); i++) {
                        camera.getSimpleIotcListeners().get(i).receiveIOCtrlData(camera,avChannel.getChannel(),ioType[0],ioCtrlData);
                    }
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // The session or channel went away: wait rather than spin until stopped.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        LogUtils.I(logTag, "===ThreadRecvIOCtrl exit===");
    }

    private StringBuilder sbHex;
    private final String hexDigits = "0123456789ABCDEF";

    /**
     * Writes each byte as two uppercase hex digits and a space, stopping after count bytes.
     * Masking before the shift keeps negative bytes in range: 0xA0 is -96, & 0xF0 gives 160, >> 4
     * gives 10, so "A", and & 0x0F gives "0", producing "A0 ". The count check follows the append,
     * so a count of 0 still writes the first byte.
     */
    private String toHexString(byte[] buf, int count) {
        if (buf == null)
            return null;

        sbHex = new StringBuilder(buf.length * 2);
        int c = 0;
        for (byte b : buf) {
            sbHex.append(hexDigits.charAt((b & 0xF0) >> 4))
                    .append(hexDigits.charAt((b & 0x0F)))
                    .append(" ");

            if (++c >= count)
                break;
        }
        return sbHex.toString();
    }
}
