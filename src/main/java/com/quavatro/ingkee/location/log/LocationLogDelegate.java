/*
 * Receives each log line the location code writes, as plain text.
 */
package com.quavatro.ingkee.location.log;

/** Where the location library writes its log lines. */
public interface LocationLogDelegate {
    void locationLog(String log);
}
