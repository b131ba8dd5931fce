package com.tutk.IOTC;

/**
 * IOCtrl types and payload layouts of the AV protocol the SDK itself uses. All values are
 * little-endian.
 */
public class AVIOCTRLDEFs {
    public static final int IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_RESP = 0x032B;

    /** Start/stop of a stream: the channel, then 4 reserved bytes. */
    public static class SMsgAVIoctrlAVStream {
        public static byte[] parseContent(int channel) {
            byte[] result = new byte[8];
            // Bytes 4 to 7 stay 0 as the reserved field.
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            return result;
        }
    }

    /** Answer to the device's flow-info request (912): the channel and the report interval. */
    public static class SMsgAVIoctrlGetFlowInfoResp {
        public static byte[] parseContent(int channel, int collectInterval) {
            byte[] result = new byte[8];
            System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
            System.arraycopy(Packet.intToByteArray_Little(collectInterval), 0, result, 4, 4);
            return result;
        }
    }

    /** Flow report (914): frames received, lost, expected and received sizes, and a timestamp. */
    public static class SMsgAVIoctrlCurrentFlowInfo {
        public static byte[] parseContent(int channel, int totalFrameCount, int lostIncompleteFrameCount,
                                          int totalExpectedFrameSize, int totalActualFrameSize, int timestamp) {
            byte[] result = new byte[24];
            // The six ints go to offsets 0, 4, ..., 20 in this order, so the array order is the
            // wire order.
            int[] values = {channel, totalFrameCount, lostIncompleteFrameCount, totalExpectedFrameSize,
                    totalActualFrameSize, timestamp};
            for (int i = 0; i < values.length; i++) {
                System.arraycopy(Packet.intToByteArray_Little(values[i]), 0, result, i * 4, 4);
            }
            return result;
        }
    }

    /** Pan/tilt command (4097): one byte each for control, speed, point, limit, aux and channel. */
    public static class SMsgAVIoctrlPtzCmd {
        public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
            // The last two bytes are padding that keeps the payload at 8 bytes.
            return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
        }
    }

    /** The 16-byte frame-info header sent with each media frame. */
    public static class SFrameInfo {
        public static byte[] parseContent(short codecId, byte flags, byte camIndex, byte onlineNum, int timestamp) {
            // 16 bytes, the same as AVFrame.FRAMEINFO_SIZE.
            byte[] result = new byte[16];
            System.arraycopy(Packet.shortToByteArray_Little(codecId), 0, result, 0, 2);
            result[2] = flags;
            result[3] = camIndex;
            result[4] = onlineNum;
            // Bytes 5 to 11 stay 0. The timestamp goes at 12, where AVFrame.getTimeStamp reads it.
            System.arraycopy(Packet.intToByteArray_Little(timestamp), 0, result, 12, 4);
            return result;
        }
    }

    /** A date and time: the year as a short, then one byte each for month, day, weekday, hour, minute, second. */
    public static class STimeDay {
        public static byte[] parseContent(int year, int month, int day, int wday, int hour, int minute, int second) {
            byte[] result = new byte[8];
            // Nothing is range-checked: the year is cut to its low 16 bits and every other field
            // to its low 8 bits.
            System.arraycopy(Packet.shortToByteArray_Little((short) year), 0, result, 0, 2);
            result[2] = (byte) month;
            result[3] = (byte) day;
            result[4] = (byte) wday;
            result[5] = (byte) hour;
            result[6] = (byte) minute;
            result[7] = (byte) second;
            return result;
        }
    }
}
