/*
 * DEFAULT_CLIENT_BUILDER_SUPPLIER gives a new OkHttp builder on each get(), with connect, read and
 * write timeouts all set to Configs.DEFAULT_MILLISECONDS. Callers can change their builder without
 * affecting anyone else's; CupidApplication builds its shared client from one.
 */
package com.talrivan.network.talrivan_network;

import com.talrivan.network.talrivan_network.http.Configs;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

/**
 * Defaults of the network library.
 */
public final class FlutterHttp {
    /** Builds the client that OkHttpClientManager uses when init has not run. */
    public static final Supplier<OkHttpClient.Builder> DEFAULT_CLIENT_BUILDER_SUPPLIER = () -> new OkHttpClient.Builder()
            .connectTimeout(Configs.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
            .readTimeout(Configs.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS)
            .writeTimeout(Configs.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);

    private FlutterHttp() {
    }
}
