/*
 * Exposes lazily built executors as Suppliers; callers call get() each time rather than keeping
 * their own pool.
 */
package com.quavatro.ingkee.base.utils.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Shared thread pools, each made on first use.
 */
public final class ThreadPools {
    /** For blocking I/O: grows as needed and lets idle threads go. */
    public static final Supplier<ExecutorService> IO_THREAD_POOL = new Supplier<ExecutorService>() {
        private ExecutorService pool;

        @Override
        public synchronized ExecutorService get() {
            if (pool == null) {
                pool = Executors.newCachedThreadPool();
            }
            return pool;
        }
    };

    private ThreadPools() {
    }
}
