/*
 * Buffers JSON commands, each a function name, an argument array and a count, in a synchronized
 * first-in-first-out list that JsonIOCtrlSendThread drains. dequeue returns null rather than
 * throwing on an empty queue.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

/**
 * The channel's queue of JSON commands waiting to be sent, first in first out.
 */
public class JsonIOCtrlQueue {

    public static class JsonIOCtrlData {
        public String type;
        public String[] data;
        /**
         * How many entries of data the sender puts into the request; the sender also stops at the
         * end of the array.
         */
        public int length;

        JsonIOCtrlData(String type, String[] data, int length) {
            this.type = type;
            this.data = data;
            this.length = length;
        }
    }

    private final LinkedList<JsonIOCtrlData> queue = new LinkedList<>();

    public synchronized void enqueue(int channel, String type, String[] data, int length) {
        queue.addLast(new JsonIOCtrlData(type, data, length));
    }

    public synchronized JsonIOCtrlData dequeue() {
        return queue.isEmpty() ? null : queue.removeFirst();
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized void removeAll() {
        queue.clear();
    }
}
