// Stand-in for the maker's native libyuv wrapper: the I420 to ARGB conversion in Java.
package com.tutk.libyuv;

public class YuvUtils {

    /**
     * Converts an I420 picture to 4 bytes a pixel (B, G, R, A in memory, as libyuv's ARGB).
     */
    public static int nativeI420ToArgb(byte[] src, int srcLength, int width, int height, byte[] dst, int dstStride, boolean flip) {
        int stride = dstStride > 0 ? dstStride : width * 4;
        int uOffset = width * height;
        int vOffset = uOffset + (width / 2) * (height / 2);
        if (srcLength < vOffset + (width / 2) * (height / 2) || dst.length < stride * height) {
            return -1;
        }
        for (int row = 0; row < height; row++) {
            int outRow = flip ? height - 1 - row : row;
            for (int col = 0; col < width; col++) {
                int y = (src[row * width + col] & 0xFF) - 16;
                int chroma = (row / 2) * (width / 2) + col / 2;
                int u = (src[uOffset + chroma] & 0xFF) - 128;
                int v = (src[vOffset + chroma] & 0xFF) - 128;
                int r = clamp((298 * y + 409 * v + 128) >> 8);
                int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * y + 516 * u + 128) >> 8);
                int out = outRow * stride + col * 4;
                dst[out] = (byte) b;
                dst[out + 1] = (byte) g;
                dst[out + 2] = (byte) r;
                dst[out + 3] = (byte) 0xFF;
            }
        }
        return 0;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }
}
