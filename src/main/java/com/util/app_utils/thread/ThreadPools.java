/*
 * LIGHT_WORK_BG_THREAD is a lazily created singleton HandlerThread; callers use its looper for
 * background work.
 */
package com.util.app_utils.thread;

import android.os.HandlerThread;

import java.util.function.Supplier;

/**
 * Shared background threads, each started on first use.
 */
public final class ThreadPools {
    /** One started thread with a looper, for short background jobs such as tracking uploads. */
    public static final Supplier<HandlerThread> LIGHT_WORK_BG_THREAD = new Supplier<HandlerThread>() {
        // Guarded by the synchronized get; nothing here quits the thread.
        private HandlerThread thread;

        @Override
        public synchronized HandlerThread get() {
            // The first caller creates and starts the thread, so its looper is ready when get
            // returns; later callers get the same thread.
            if (thread == null) {
                thread = new HandlerThread("light-work-bg");
                thread.start();
            }
            return thread;
        }
    };

    private ThreadPools() {
    }
}
