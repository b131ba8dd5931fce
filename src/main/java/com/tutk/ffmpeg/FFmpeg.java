/*
 * Wraps a native media library, loaded as tutk_media, behind three native handles: one for video
 * decoding, one for audio decoding and one for audio encoding. Each start or init method stores
 * the handle that native code returns in its field. Every later decode, encode, render, surface or
 * stop call passes that stored handle back, so a start call must run before its matching
 * operations and its stop. The three handles are kept apart, so the audio and video paths can be
 * started and stopped on their own.
 */
package com.tutk.ffmpeg;

import android.view.Surface;

public class FFmpeg {
     /**
      * Each handle holds -1 until its start or init call replaces it; the audio and
      * startDecodeVideo paths treat -1 returned from native code as failure.
      */
     private long mVideoDecodeInstance = -1;
    private long mAudioDecodeInstance = -1;
    private long mAudioEncodeInstance = -1;

    public FFmpeg() {

    }

    public byte[] EncodeOneAudio(byte[] g711Data, int length) {
        return nativeEncodeOneAudio(mAudioEncodeInstance, g711Data, length);
    }

    public byte[] decodeOneAudio(byte[] codec, int size) {
        return nativeDecodeOneAudio(mAudioDecodeInstance, codec, size);
    }

    /**
     * The caller's info array is handed to the native call as its result parameter, and the
     * returned bytes are passed straight back.
     */
    public byte[] decodeOneFrame(byte[] codec, int size, int[] info) {
        return nativeDecodeOneVideo(mVideoDecodeInstance, codec, size, info);
    }

    /**
     * initDecodeVideo and startDecodeVideo both overwrite mVideoDecodeInstance, so whichever ran
     * last supplies the handle used by decodeOneFrame, renderFrame, setSurface and
     * stopDecodeVideo; this path reports success when the handle is nonzero.
     */
    public boolean initDecodeVideo(int codec) {
        mVideoDecodeInstance = nativeInitDecodeVideo(codec);
        return mVideoDecodeInstance != 0;
    }

    public void openDecodeCallback(int result) {
        nativeOpenDecodeCallback(mVideoDecodeInstance, result);
    }

    public byte[] renderFrame(byte[] y, byte[] u, byte[] v, int width, int height, boolean isVFlip) {
        return nativeRenderFrame(mVideoDecodeInstance, y, u, v, width, height, isVFlip);
    }

    public void setSurface(Surface surface) {
        nativeSetSurface(mVideoDecodeInstance, surface);
    }

    /**
     * The native filter call returns nothing, so the result only shows whether a nonzero video
     * handle existed when the call was made.
     */
    public boolean startAVFilter(String command, boolean isHWDecode) {
        boolean result = false;
        if (mVideoDecodeInstance != 0) {
            nativeStartAVFilter(isHWDecode, command, mVideoDecodeInstance);
            if (mVideoDecodeInstance != 0) {
                result = true;
            }
        }
        return result;
    }

    public boolean startDecodeAudio(int channelLayout, int channelCount, int sampleRate, int sampleFmt) {
        mAudioDecodeInstance = nativeStartDecodeAudio(channelLayout, channelCount, sampleRate, sampleFmt);
        return mAudioDecodeInstance != -1;
    }

    public boolean startDecodeVideo(int codec) {
        // The format argument is fixed at 0.
        mVideoDecodeInstance = nativeStartDecodeVideo(codec, 0);
        return mVideoDecodeInstance != -1;
    }

    public boolean startEncodeAudio(int channelLayout, int channelCount, int sampleRate, int sampleFmt) {
        mAudioEncodeInstance = nativeStartEncodeAudio(channelLayout, channelCount, sampleRate, sampleFmt);
        return mAudioEncodeInstance != -1;
    }

    public void stopDecodeAudio() {
        nativeStopDecodeAudio(mAudioDecodeInstance);
    }

    public void stopDecodeVideo() {
        nativeStopDecodeVideo(mVideoDecodeInstance);
    }

    public void stopEncodeAudio() {
        nativeStopEncodeAudio(mAudioEncodeInstance);
    }

    private native long nativeStartDecodeAudio(int channelLayout, int channelCount, int sampleRate, int sampleFmt);

    private native byte[] nativeDecodeOneAudio(long instance, byte[] codec, int size);

    /**
     * This method is static and takes no handle, so it can run before any decoder is started; it
     * writes its output into the caller-supplied dstData array.
     */
    public static native void nativeI420ToArgb(byte[] srcData,  int[] dstData,  int width,  int height);

    private native void nativeStopDecodeAudio(long instance);

    private native long nativeStartEncodeAudio(int channelLayout, int channelCount, int sampleRate, int sampleFmt);

    private native byte[] nativeEncodeOneAudio(long instance, byte[] g711Data, int length);

    private native void nativeStopEncodeAudio(long instance);

    private native long nativeStartDecodeVideo(int codec, int format);

    private native long nativeInitDecodeVideo(int codec);

    private native byte[] nativeDecodeOneVideo(long instance, byte[] codec, int size, int[] result);

    private native void nativeOpenDecodeCallback(long instance, int result);

    private native byte[] nativeRenderFrame(long instance, byte[] y, byte[] u, byte[] v, int width, int height, boolean withYUV);

    private native void nativeStopDecodeVideo(long instance);

    private native void nativeSetSurface(long instance, Surface surface);

    private native void nativeStartAVFilter(boolean isHWDecode, String command, long instance);

    static {
        // The library loads when the class is first initialized, before any native method here can
        // be called.
        System.loadLibrary("tutk_media");
    }

}
