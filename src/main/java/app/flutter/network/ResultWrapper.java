/*
 * Wraps a Flutter MethodChannel.Result so callbacks from OkHttp or SDK threads can answer it. The
 * first of success, error or notImplemented wins and is posted to the main looper, as the Flutter
 * channel requires.
 */
package app.flutter.network;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Answers a channel call once, on the main thread, from whichever thread the network calls back on.
 */
public class ResultWrapper implements MethodChannel.Result {
    private final MethodChannel.Result result;
    /**
     * Bound to the main looper at construction, so the wrapper can be made on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean answered = new AtomicBoolean();

    public ResultWrapper(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void success(Object value) {
        // compareAndSet lets exactly one caller through even when threads race; every later answer
        // is dropped silently.
        if (answered.compareAndSet(false, true)) {
            mainHandler.post(() -> result.success(value));
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (answered.compareAndSet(false, true)) {
            mainHandler.post(() -> result.error(errorCode, errorMessage, errorDetails));
        }
    }

    @Override
    public void notImplemented() {
        if (answered.compareAndSet(false, true)) {
            mainHandler.post(result::notImplemented);
        }
    }
}
