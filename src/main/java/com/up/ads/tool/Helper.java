/*
 * Schedules work on three targets: the main thread, a lazily started background HandlerThread
 * named "up_ads_work", and one cached thread pool that both pool methods share. Each handler is
 * created under the class lock on first use, so the first work-thread call starts the thread. A
 * Runnable can be removed only from the handler it was posted to.
 */
package com.up.ads.tool;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Helper {
    // created on first use: outside an Android host the main looper does not exist
    private static Handler mainHandler;
    private static Handler workHandler;
    /**
     * A cached pool has no bound: idle threads are reused and new ones are created as needed.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    public static int getResId(Context ctx, String type, String name) {
        // Returns 0 when the app package has no resource with that name and type.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }

    private static synchronized Handler mainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * Synchronized so that concurrent first calls start only one thread.
     */
    private static synchronized Handler workHandler() {
        if (workHandler == null) {
            HandlerThread thread = new HandlerThread("up_ads_work");
            thread.start();
            workHandler = new Handler(thread.getLooper());
        }
        return workHandler;
    }

    public static void runOnMainThread(Runnable r) {
        mainHandler().post(r);
    }

    public static void runOnMainThread(Runnable r, long delayMs) {
        mainHandler().postDelayed(r, delayMs);
    }

    public static void removeOnMainThread(Runnable r) {
        mainHandler().removeCallbacks(r);
    }

    public static void runOnWorkThread(Runnable r, long delayMs) {
        workHandler().postDelayed(r, delayMs);
    }

    public static void removeOnWorkThread(Runnable r) {
        workHandler().removeCallbacks(r);
    }

    public static void runInWorkThreadPool(Runnable r) {
        pool.execute(r);
    }

    public static void runInHttpThreadPool(Runnable r) {
        pool.execute(r);
    }
}
