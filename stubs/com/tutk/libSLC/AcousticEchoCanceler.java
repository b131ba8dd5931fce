// Stand-in for the maker's native echo canceller: it hands the work on to Debian's libspeexdsp
// through stubs/native/slc_aec.c (libSLC). The microphone PCM given to Play is cleaned in place of
// the echo of the far end's PCM given to Capture.
package com.tutk.libSLC;

public class AcousticEchoCanceler {
    private static int frontDelay;
    private static int backDelay;
    private long handle;

    static {
        System.loadLibrary("SLC");
    }

    /** The delays, in samples, that the playback (front) and recording (back) buffers add to the echo. */
    public static void setDelaySize(int front, int back) {
        frontDelay = front;
        backDelay = back;
    }

    public synchronized int Open(int sampleRate, int bits) {
        if (handle == 0) handle = nativeOpen(sampleRate, bits, frontDelay + backDelay);
        return 0;
    }

    /** The far end's PCM, as it is played. */
    public synchronized int Capture(byte[] pcm, int length) {
        return handle != 0 && pcm != null ? nativeCapture(handle, pcm, length) : -1;
    }

    /** The near end's PCM, to be cleaned in place before it is sent. */
    public synchronized int Play(byte[] pcm, int length) {
        return handle != 0 && pcm != null ? nativePlay(handle, pcm, length) : -1;
    }

    public synchronized void close() {
        if (handle != 0) nativeClose(handle);
        handle = 0;
    }

    private static native long nativeOpen(int sampleRate, int bits, int delay);

    private static native int nativeCapture(long handle, byte[] pcm, int length);

    private static native int nativePlay(long handle, byte[] pcm, int length);

    private static native void nativeClose(long handle);
}
