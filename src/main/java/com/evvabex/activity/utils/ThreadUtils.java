/*
 * Provides one process-wide, fixed-size thread pool plus a main-looper Handler for posting work to
 * the UI thread. Both are created together in getThreadPool, which the static field initializer
 * calls when the class loads; postToMainThread depends on that call having set mainHandler.
 */
package com.evvabex.activity.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ThreadUtils {

    private static Handler mainHandler;

    private static ThreadPool threadPool = getThreadPool();

    public static ThreadPool getThreadPool() {
        // Double Check
        if (threadPool == null) {
            synchronized (ThreadUtils.class) {
                if (threadPool == null) {
                    int cpuNumber = Runtime.getRuntime().availableProcessors();
                    // Twice the core count plus one: 4 cores give 9 threads.
                    int threadNumber = cpuNumber * 2 + 1;
                    System.out.println("cpu个数:" + cpuNumber);
                    threadPool = new ThreadPool(threadNumber, threadNumber, 0L);
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return threadPool;
    }

    public static void execute(Runnable r) {
        threadPool.execute(r);
    }

    public static void postToMainThread(Runnable r){
        mainHandler.post(r);
    }

    public static class ThreadPool {
        private int corePoolSize;
        private int maximumPoolSize;
        private long keepAliveTime;
        private ThreadPoolExecutor executor;
        private ThreadPool(int corePoolSize,
                           int maximumPoolSize,
                           long keepAliveTime) {
            this.corePoolSize = corePoolSize;
            this.maximumPoolSize = maximumPoolSize;
            this.keepAliveTime = keepAliveTime;
        }

        public void execute(Runnable r) {
            if (executor == null) {
                // The executor is built on the first execute. Core and maximum sizes are equal and
                // the queue is unbounded, so tasks beyond the thread count wait in the queue
                // instead of starting new threads.
                executor = new ThreadPoolExecutor(corePoolSize,
                        maximumPoolSize,
                        keepAliveTime,
                        TimeUnit.SECONDS,
                        new LinkedBlockingDeque<Runnable>(),
                        Executors.defaultThreadFactory(),
                        new ThreadPoolExecutor.AbortPolicy());
            }
            executor.execute(r);
        }
    }
}
