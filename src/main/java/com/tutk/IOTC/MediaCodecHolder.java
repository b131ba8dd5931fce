/*
 * Owns at most one started MediaCodec video decoder. configure first releases the previous one,
 * then creates a new one, using the decoder NewMediaCodecMonitor.findDecoder picks for the mime
 * type or, failing that, the platform default. The field is volatile, so getMediaCodec can be read
 * from another thread without the lock.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.tutk.utils.LogUtils;

import java.io.IOException;

/**
 * The hardware decoder of a VideoMonitor. It renders into the monitor's surface, or, when the
 * decoded YUV or RGB picture is wanted, gives its output buffers to the reader instead.
 */
public class MediaCodecHolder {
    private static final String TAG = "MediaCodecHolder";
    private volatile MediaCodec mediaCodec;

    public synchronized void configure(String mimeType, Surface surface, boolean yuvOut, boolean rgbOut, VideoMonitor monitor) {
        release();
        try {
            MediaCodecInfo info = NewMediaCodecMonitor.findDecoder(mimeType);
            MediaCodec codec = info != null ? MediaCodec.createByCodecName(info.getName()) : MediaCodec.createDecoderByType(mimeType);
            MediaFormat format = MediaFormat.createVideoFormat(mimeType, 1080, 720);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            // A null surface makes the codec hand its output to buffers that the caller reads,
            // which is needed for YUV or RGB output; otherwise frames render straight to the
            // surface.
            codec.configure(format, yuvOut || rgbOut ? null : surface, null, 0);
            codec.start();
            mediaCodec = codec;
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LogUtils.E(TAG, "configure " + mimeType + " failed: " + e);
        }
    }

    public MediaCodec getMediaCodec() {
        return mediaCodec;
    }

    public synchronized void release() {
        MediaCodec codec = mediaCodec;
        // The field is cleared before stop, so readers stop getting the codec before it is torn
        // down.
        mediaCodec = null;
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                LogUtils.E(TAG, "stop failed: " + e);
            }
            codec.release();
        }
    }
}
