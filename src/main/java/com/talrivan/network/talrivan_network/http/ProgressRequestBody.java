/*
 * An upload body that streams a file to the connection and reports the bytes written after each
 * chunk. contentLength is the file's current size, and the same value is passed to the listener as
 * the total.
 */
package com.talrivan.network.talrivan_network.http;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody  extends RequestBody {
    File file;

    MediaType contentType;

    int id;

    Progressive listener;


    public ProgressRequestBody (int id, MediaType contentType, File file, Progressive listener) {
        this.id = id;
        this.contentType = contentType;
        this.file = file;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() throws SecurityException {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            byte[] cache = new byte[2048];
            // Reads at most cache.length (2048) bytes per pass, and the array serves only as that
            // size. For a 5000-byte file the listener sees 2048, 4096 and 5000, with finish true
            // only on the last.
            long total = contentLength();

            long transfered = 0;

            source = Okio.source(file);
            Buffer buff = new Buffer();
            for (long readCount; (readCount = source.read(buff, cache.length)) != -1; ) {
                sink.write(buff, readCount);
                // Flushing each chunk makes progress follow the bytes pushed out of the sink, not
                // bytes waiting in its buffer.
                sink.flush();
                transfered += readCount;

                if (listener != null) {
                    listener.onProgress(total, transfered, (total == transfered), id);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The call fails instead of sending a cut-off body as a whole one.
            throw e;
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }
}
