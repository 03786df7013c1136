/*
 * Holds one process-wide OkHttpClient and the application context. init sets both, and a shared
 * lock guards the client.
 */
package com.talrivan.network.talrivan_network;

import android.content.Context;

import okhttp3.OkHttpClient;

public class OkHttpClientManager {
    private static OkHttpClient client;

    private static Context sAppContext;

    private static final Object lock= new Object();
    public static void init(OkHttpClient client, Context appContext) {
        synchronized (lock){
            OkHttpClientManager.client = client;
            OkHttpClientManager.sAppContext = appContext;
        }
    }

    public OkHttpClientManager() {
    }

    /**
     * If init never supplied a client, the first call builds one from FlutterHttp's default
     * builder supplier and keeps it.
     */
    public static OkHttpClient getClient() {
        synchronized (lock) {
            if (client == null)
                client = FlutterHttp.DEFAULT_CLIENT_BUILDER_SUPPLIER.get().build();
            return client;
        }
    }
    /**
     * Throws IllegalStateException until init has stored a non-null context.
     */
    public static Context getAppContext(){
        Context appContext = sAppContext;
        if (appContext == null){
            throw new IllegalStateException("InkeNetwork has not been inited!");
        }
        return appContext;
    }
}
