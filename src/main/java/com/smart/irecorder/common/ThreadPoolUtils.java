/*
 * Runs submitted tasks on one shared cached thread pool, which creates threads as needed and
 * reuses idle ones.
 */
package com.smart.irecorder.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtils {
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();

    public static void run(Runnable runnable) {
        threadPool.execute(runnable);
    }

}
