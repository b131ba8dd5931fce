// Stand-in for the maker's native echo canceller: it keeps its settings and cancels nothing, so
// the microphone PCM given to Play passes unchanged.
package com.tutk.libSLC;

public class AcousticEchoCanceler {
    private static int frontDelay;
    private static int backDelay;
    private boolean open;

    public static void setDelaySize(int front, int back) {
        frontDelay = front;
        backDelay = back;
    }

    public int Open(int sampleRate, int bits) {
        open = true;
        return 0;
    }

    /** The far end's PCM, as it is played. */
    public synchronized int Capture(byte[] pcm, int length) {
        return open ? length : -1;
    }

    /** The near end's PCM, to be cleaned in place before it is sent. */
    public synchronized int Play(byte[] pcm, int length) {
        return open ? length : -1;
    }

    public void close() {
        open = false;
    }
}
