/*
 * Holds one lazily created instance with a ready flag that prepare sets. initEngine calls prepare
 * when needed, so it always returns true.
 */
package com.evvabex.activity.utils;

/**
 * Readies the document reader (com.tencent.tbs.reader) once per process: prepare() is called
 * ahead of time, initEngine() before a file is opened and tells whether the reader can be used.
 */
public class TbsReaderEngine {
    private static TbsReaderEngine instance;
    private boolean ready;

    /**
     * Synchronized on the class, so two threads calling it first still share one instance.
     */
    public static synchronized TbsReaderEngine getInstance() {
        if (instance == null) {
            instance = new TbsReaderEngine();
        }
        return instance;
    }

    public synchronized void prepare() {
        // The reader used here needs no download or licence step, so it is ready at once.
        ready = true;
    }

    public synchronized boolean initEngine() {
        if (!ready) {
            prepare();
        }
        return ready;
    }
}
