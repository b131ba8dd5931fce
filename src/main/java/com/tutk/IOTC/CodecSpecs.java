package com.tutk.IOTC;

import android.media.MediaCodecInfo;

/**
 * What the device's hardware decoders can take.
 */
public class CodecSpecs {

    /** The largest picture the decoder for the mime type takes, as "WIDTHxHEIGHT", or null. */
    public static String getMaxSize(String mimeType) {
        MediaCodecInfo info = NewMediaCodecMonitor.findDecoder(mimeType);
        if (info == null) {
            return null;
        }
        // Null for a codec that has no video capabilities.
        MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(mimeType).getVideoCapabilities();
        if (video == null) {
            return null;
        }
        // Width and height limits are taken separately, so this pair need not be one size the
        // decoder accepts.
        return video.getSupportedWidths().getUpper() + "x" + video.getSupportedHeights().getUpper();
    }
}
