/*
 * One Trackers instance is built when the class loads and shared by the whole process. Its
 * filterMap is a ConcurrentHashMap, so any thread can add or check filtered ids without locking.
 */
package com.quavatro.ingkee.tracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracking switches for this run: an event whose id is a key of filterMap is not sent.
 */
public final class Trackers {
    private static final Trackers INSTANCE = new Trackers();
    public final Map<String, String> filterMap = new ConcurrentHashMap<>();

    private Trackers() {
    }

    public static Trackers getInstance() {
        return INSTANCE;
    }
}
