/*
 * Records named start-up spans in one static list that all methods guard with the Tracer.class
 * lock. beginEvent adds an open event, and endEvent stamps the latest open event of that name.
 * dumpTraceEvent returns copies for Dart. TracerStatus also keeps the first begin time and whether
 * the main screen found Dart already running.
 */
package com.talrivan.cupid.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Start-up trace events (name, begin and end time in ms) for Dart to read back.
 */
public final class Tracer {
    /**
     * Only added to, never cleared, so a dump always holds every event since the process started.
     */
    private static final List<Map<String, Object>> EVENTS = new ArrayList<>();

    private Tracer() {
    }

    public static synchronized void beginEvent(String name) {
        Map<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("begin", System.currentTimeMillis());
        EVENTS.add(event);
        // 0 marks "not yet set", so only the process's first event sets the time.
        if (TracerStatus.firstEventBeginTime == 0) {
            TracerStatus.firstEventBeginTime = (long) event.get("begin");
        }
    }

    /** Ends the latest open event of that name. */
    public static synchronized void endEvent(String name) {
        // The search runs from the newest event back, so if "a" is begun twice, the first
        // endEvent("a") closes the second one. A name with no open event is ignored.
        for (int i = EVENTS.size() - 1; i >= 0; i--) {
            Map<String, Object> event = EVENTS.get(i);
            if (name.equals(event.get("name")) && !event.containsKey("end")) {
                event.put("end", System.currentTimeMillis());
                return;
            }
        }
    }

    public static synchronized List<Map<String, Object>> dumpTraceEvent() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> event : EVENTS) {
            // Each event map is copied, so the caller cannot add or change begin or end times in
            // the list.
            copy.add(new HashMap<>(event));
        }
        return copy;
    }

    public static final class TracerStatus {
        private static long firstEventBeginTime;
        /**
         * volatile, because MainActivity writes it during engine setup and other threads may read
         * it.
         */
        private static volatile boolean hotStart;

        private TracerStatus() {
        }

        public static long dumpFirstEventBeginTime() {
            // Locks the same Tracer.class monitor as the static synchronized beginEvent, so the
            // read sees its write.
            synchronized (Tracer.class) {
                return firstEventBeginTime;
            }
        }

        /** Whether the main screen started in a process whose engine had already run Dart. */
        public static boolean isHotStart() {
            return hotStart;
        }

        public static void setHotStart(boolean hot) {
            hotStart = hot;
        }
    }
}
