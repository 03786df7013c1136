// Stand-in for the long-connection adapter (a server connection that can't be had here): it keeps
// the state that init, start and stop give it.
package com.wellara.conn.adapter;

import android.app.Application;

public final class ConnAdapter {
    private static long appSessionId;
    private static String configUrl;
    private static int userId;
    private static boolean connected;

    private ConnAdapter() {
    }

    public static synchronized void init(Application application, long sessionId, String url) {
        appSessionId = sessionId;
        configUrl = url;
    }

    public static synchronized void start(int uid) {
        userId = uid;
        connected = true;
    }

    public static synchronized void stop() {
        connected = false;
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    public static synchronized int getUserId() {
        return userId;
    }
}
