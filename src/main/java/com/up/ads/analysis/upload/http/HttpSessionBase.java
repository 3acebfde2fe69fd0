/*
 * Base for HTTP upload sessions: it provides a request list, busy and delay flags, a Handler on
 * its own thread, and a fair read-write lock that subclasses use.
 */
package com.up.ads.analysis.upload.http;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 请求队列、发送线程与读写锁
 */
public class HttpSessionBase<T> {
    protected List<T> requestList = new ArrayList<T>();
    protected volatile boolean busy;
    protected volatile boolean delayPending;
    protected Handler handler;
    /**
     * In fair mode the lock is granted roughly in arrival order; requestList is a plain ArrayList,
     * so access to it should go through these lock helpers.
     */
    private ReadWriteLock rwLock = new ReentrantReadWriteLock(true);

    public HttpSessionBase() {
        // Each instance starts its own looper thread named analysis_http; work posted to handler
        // runs there one task at a time, in order.
        HandlerThread thread = new HandlerThread("analysis_http");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Each lock call must be paired with its matching unlock, usually in a finally block.
     */
    protected void lockWrite() {
        this.rwLock.writeLock().lock();
    }

    protected void unlockWrite() {
        this.rwLock.writeLock().unlock();
    }

    protected void lockRead() {
        this.rwLock.readLock().lock();
    }

    protected void unlockRead() {
        this.rwLock.readLock().unlock();
    }
}
