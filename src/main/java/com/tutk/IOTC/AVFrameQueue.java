/*
 * A bounded, synchronized first-in-first-out list of frames, guarded by the queue's own lock; add,
 * clear and setMaxCount only forward to addLast, removeAll and setMaxSize.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * A channel's queue of received frames, between its receive thread and its decoder. When full,
 * the oldest frame is dropped.
 */
public class AVFrameQueue {
    private static final int DEFAULT_MAX_SIZE = 1500;
    private final LinkedList<AVFrame> frames = new LinkedList<>();
    private int maxSize = DEFAULT_MAX_SIZE;

    public synchronized void addLast(AVFrame frame) {
        // At capacity exactly one oldest frame is dropped per add, so with maxSize 1500 the 1501st
        // add first removes frame 1.
        if (frames.size() >= maxSize) {
            frames.removeFirst();
        }
        frames.addLast(frame);
    }

    public void add(AVFrame frame) {
        addLast(frame);
    }

    /**
     * Returns null on empty instead of throwing, so a polling consumer can test the result.
     */
    public synchronized AVFrame removeHead() {
        return frames.isEmpty() ? null : frames.removeFirst();
    }

    public synchronized int getCount() {
        return frames.size();
    }

    public synchronized void removeAll() {
        frames.clear();
    }

    public void clear() {
        removeAll();
    }

    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setMaxCount(int maxCount) {
        setMaxSize(maxCount);
    }
}
