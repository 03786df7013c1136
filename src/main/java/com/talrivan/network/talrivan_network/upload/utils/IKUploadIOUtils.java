/*
 * Closes upload streams in finally blocks: a null argument does nothing, and an IOException from
 * close is dropped.
 */
package com.talrivan.network.talrivan_network.upload.utils;

import java.io.Closeable;
import java.io.IOException;

public final class IKUploadIOUtils {
    private IKUploadIOUtils() {
    }

    /** Closes a non-null stream and ignores the error. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Only IOException is caught; a RuntimeException thrown by close still reaches the
            // caller.
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
