package com.tutk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static ExecutorService executor = null;

    public static void executeOnWorker(Runnable runnable) {
        // The check and the assignment are not atomic, so concurrent first calls can each create
        // an executor, and one of them is then lost without being shut down.
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            synchronized (TaskExecutor.class) {
                executor = Executors.newSingleThreadExecutor();
            }
        }

        executor.execute(runnable);
    }
}
