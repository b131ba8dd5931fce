/*
 * Runs submitted tasks on a ThreadPoolExecutor whose waiting tasks sit in an unbounded queue.
 */
package com.tutk.tutk.utils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool for the app's background work.
 */
public class ThreadPoolProxy {
    private final ThreadPoolExecutor executor;

    public ThreadPoolProxy(int corePoolSize, int maximumPoolSize, long keepAliveTimeMs) {
        // ThreadPoolExecutor adds threads past corePoolSize only when its queue is full, and this
        // unbounded queue never fills.
        executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTimeMs, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
