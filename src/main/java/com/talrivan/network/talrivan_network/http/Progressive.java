/*
 * A callback for upload progress: total bytes, bytes sent so far, a done flag, and the body's id.
 */
package com.talrivan.network.talrivan_network.http;

public interface Progressive {
    void onProgress(long count, long progress, boolean finish,int flag);
}
