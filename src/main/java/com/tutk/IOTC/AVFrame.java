package com.tutk.IOTC;

/**
 * One received media frame with its frame-info header: codec id (short) at 0, flags at 2
 * (video: non-zero for an I-frame; audio: bit 0 stereo, bit 1 16-bit, sample-rate index from
 * bit 2), online viewers at 4, timestamp in ms (int) at 12, all little-endian.
 */
public class AVFrame {
    public static final int FRAMEINFO_SIZE = 16;

    private final long frmNo;
    private final byte frmState;
    private final byte[] frameInfo;
    private final int frmSize;
    public byte[] frmData;
    public long receiveTime;

    public AVFrame(long frmNo, byte frmState, byte[] frameInfo, byte[] frmData, int frmSize) {
        this.frmNo = frmNo;
        this.frmState = frmState;
        // The caller reuses its header buffer for the next frame, so the header is copied.
        this.frameInfo = new byte[FRAMEINFO_SIZE];
        // A header shorter than 16 bytes leaves the rest 0, so its timestamp reads as 0; a longer
        // one is cut to 16 bytes.
        System.arraycopy(frameInfo, 0, this.frameInfo, 0, Math.min(FRAMEINFO_SIZE, frameInfo.length));
        // Unlike the header, the data array is kept by reference, so the caller must not refill it
        // for the next frame.
        this.frmData = frmData;
        this.frmSize = frmSize;
    }

    public long getFrmNo() {
        return frmNo;
    }

    public int getFrmSize() {
        return frmSize;
    }

    public short getCodecId() {
        return parseCodecId(frameInfo);
    }

    public byte getFlags() {
        return frameInfo[2];
    }

    public byte getOnlineNum() {
        return parseOnlineNum(frameInfo);
    }

    public int getTimeStamp() {
        return Packet.byteArrayToInt_Little(frameInfo, 12);
    }

    public boolean isIFrame() {
        return parseIfIFrame(frameInfo);
    }

    public static short parseCodecId(byte[] frameInfo) {
        return Packet.byteArrayToShort_Little(frameInfo, 0);
    }

    public static byte parseOnlineNum(byte[] frameInfo) {
        return frameInfo[4];
    }

    public static boolean parseIfIFrame(byte[] frameInfo) {
        return frameInfo[2] != 0;
    }

    /**
     * Whether this build can decode the audio codec.
     */
    public static boolean MediaCodecSupportCheck(int codecId) {
        return IotcHelper.AudioCodec.of(codecId) != null;
    }

    /**
     * The sample rate in Hz that audio frame flags carry, from the index in bits 2 and up.
     */
    public static int getSamplerate(byte flags) {
        // The mask keeps a set top bit from giving a negative index. For example, flags 0x0E give
        // index 3, which is 8000 Hz; an out-of-range index also gives 8000 Hz.
        return IotcHelper.sampleRateOfIndex((flags & 0xFF) >> 2);
    }
}
