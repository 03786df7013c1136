/*
 * A download body that counts bytes as the caller reads them. It reports progress and speed to a
 * DownloadProgressListener on the main thread. Reports are throttled to at most one per
 * Configs.REFRESH_TIME milliseconds, plus one whenever the count equals the content length. The
 * throttle counters live on the body, and the running total lives in the wrapping source.
 */
package com.talrivan.network.talrivan_network.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody  extends ResponseBody {
     private final ResponseBody responseBody;
     private BufferedSource bufferedSource;

     private final DownloadProgressListener downloadProgressListener;

    /**
     * Starts at zero, so the first read always reports.
     */
    long lastRefreshUiTime = 0;
    long lastWriteBytes = 0;


    public ProgressResponseBody (ResponseBody responseBody, DownloadProgressListener downloadProgressListener) {
        this.responseBody = responseBody;
        this.downloadProgressListener = downloadProgressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Wraps only once. Later calls return the same buffered source, so the byte count is
        // neither split nor reset.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // A result of -1 marks end of stream and adds nothing to the total.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                final long total = responseBody.contentLength();
                final long finalSum = totalBytesRead;
                final long currentTimeMillis = System.currentTimeMillis();
                // Reports when at least 20 ms have passed since the last report, or when the count
                // equals the length. With an unknown length (-1), only the time test can trigger a
                // report.
                if (currentTimeMillis - lastRefreshUiTime >= Configs.REFRESH_TIME || finalSum == total) {
                    // Elapsed time in whole seconds, raised to at least 1. For example, 8192 bytes
                    // read 300 ms after the last report gives 300 / 1000 = 0, raised to 1, so the
                    // speed is 8192.
                    long diffTime = (currentTimeMillis - lastRefreshUiTime) / 1000;
                    if (diffTime == 0) diffTime += 1;
                    long diffBytes = finalSum - lastWriteBytes;
                    final long networkSpeed = diffBytes / diffTime;
                    // Posting runs update on the main thread later, after this read has returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            downloadProgressListener.update(finalSum,total, finalSum * 1.0f / total, networkSpeed);
                        }
                    });
                    // Taken after posting, so the next interval is measured from now.
                    lastRefreshUiTime = System.currentTimeMillis();
                    lastWriteBytes = finalSum;
                }
                return bytesRead;
            }
        };
    }
}
