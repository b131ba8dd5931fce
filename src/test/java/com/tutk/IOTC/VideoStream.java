package com.tutk.IOTC;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** The test stream: a few H.264 frames (160x120) made once from a test pattern with ffmpeg. */
public class VideoStream {
    public static final int WIDTH = 160;
    public static final int HEIGHT = 120;

    /** The access units of the stream, split at its access unit delimiters. */
    public static List<byte[]> frames() throws IOException {
        byte[] all;
        try (InputStream in = VideoStream.class.getResourceAsStream("/video/testsrc_160x120.h264")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            all = out.toByteArray();
        }
        List<byte[]> frames = new ArrayList<>();
        int start = 0;
        // Starting at 4 lets a delimiter at offset 0 open the first frame instead of splitting off
        // an empty one; i + 4 < length keeps the NAL header byte in range.
        for (int i = 4; i + 4 < all.length; i++) {
            // A four-byte start code, then a NAL header whose low five bits give type 9, an access
            // unit delimiter.
            if (all[i] == 0 && all[i + 1] == 0 && all[i + 2] == 0 && all[i + 3] == 1 && (all[i + 4] & 0x1F) == 9) {
                frames.add(java.util.Arrays.copyOfRange(all, start, i));
                start = i;
            }
        }
        // The last access unit has no delimiter after it. An empty resource gives one empty frame.
        frames.add(java.util.Arrays.copyOfRange(all, start, all.length));
        return frames;
    }

    public static boolean isKeyFrame(byte[] frame) {
        for (int i = 0; i + 3 < frame.length; i++) {
            // A three-byte start code, then NAL type 5, an IDR slice; this also matches the tail
            // of a four-byte start code.
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1F) == 5) {
                return true;
            }
        }
        return false;
    }

    /** The frame-info header the camera sends with a frame. */
    public static byte[] info(int codec, boolean keyFrame, int timestamp) {
        return AVIOCTRLDEFs.SFrameInfo.parseContent((short) codec, (byte) (keyFrame ? 1 : 0), (byte) 0, (byte) 1, timestamp);
    }

    /** Sends the whole stream from the camera, once the app has asked it to start (the n-th start, from 0). */
    public static void send(VirtualCamera device, int start) throws Exception {
        if (device.awaitIOCtrl(511, start, 10000) == null) throw new AssertionError("no start command");
        int ts = 0;
        for (byte[] frame : frames()) {
            // Timestamps run 100, 200, 300 and on, one step of 100 per frame.
            device.sendVideoFrame(0, info(78, isKeyFrame(frame), ts += 100), frame);
        }
    }
}
