package com.tutk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    private static ExecutorService executor = null;

    public static void executeOnWorker(Runnable runnable) {
        // The check and the assignment are made under one lock, so concurrent first calls share
        // one executor.
        synchronized (TaskExecutor.class) {
            if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                executor = Executors.newSingleThreadExecutor();
            }
        }

        executor.execute(runnable);
    }
}
