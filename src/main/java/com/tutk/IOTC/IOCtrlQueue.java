/*
 * Keeps outgoing IOCtrl messages as type-and-payload pairs in a synchronized linked list. dequeue
 * returns null when the list is empty, so a sender thread can poll it without calling isEmpty
 * first.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * The channel's queue of IOCtrl messages waiting to be sent, first in first out.
 */
public class IOCtrlQueue {

    public static class IOCtrlData {
        public int ioType;
        public byte[] data;

        /**
         * Package-private, so entries are made only through enqueue.
         */
        IOCtrlData(int ioType, byte[] data) {
            this.ioType = ioType;
            this.data = data;
        }
    }

    private final LinkedList<IOCtrlData> queue = new LinkedList<>();

    public synchronized void enqueue(int channel, int ioType, byte[] data) {
        queue.addLast(new IOCtrlData(ioType, data));
    }

    public synchronized IOCtrlData dequeue() {
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized void removeAll() {
        queue.clear();
    }
}
