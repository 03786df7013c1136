/*
 * Builds OkHttp requests for the Flutter network channel and runs them asynchronously. Every call
 * passes through request, which adds query parameters and headers to the URL builder. It then goes
 * through enqueue, which derives a client from the shared OkHttpClientManager client, adding the
 * shared logging interceptor and any positive timeouts. download answers a ResultWrapper itself;
 * the other methods hand their Callback straight to OkHttp, which calls it on its own threads.
 */
package app.flutter.network;

import android.util.Log;

import com.google.gson.Gson;
import com.talrivan.network.talrivan_network.OkHttpClientManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * The network channel's HTTP calls, on the shared OkHttp client. Timeouts in ms apply to one call
 * when they are above 0.
 */
public final class NetworkClient {
    private static final String TAG = "NetworkClient";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");
    private static final Gson GSON = new Gson();
    /**
     * One interceptor is shared by every per-call client and starts silent; a level set through
     * setLogEnable reaches every call that passes through it afterwards.
     */
    private static final HttpLoggingInterceptor LOGGING =
            new HttpLoggingInterceptor(message -> Log.d(TAG, message)).setLevel(HttpLoggingInterceptor.Level.NONE);

    private NetworkClient() {
    }

    /** While on, requests and responses are logged with their headers and bodies. */
    public static void setLogEnable(Boolean enable) {
        // A null enable counts as off, since only Boolean.TRUE turns logging on.
        LOGGING.setLevel(Boolean.TRUE.equals(enable) ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
    }

    public static void get(String url, Map<String, Object> headers, Map<String, Object> queryParams, Callback callback,
                           int connectTimeout, int readTimeout, int writeTimeout) {
        enqueue(request(url, queryParams, headers).get(), callback, connectTimeout, readTimeout, writeTimeout);
    }

    /** A String body goes as it is, anything else as its JSON. */
    public static void post(String url, Object body, Map<String, Object> queryParams, Map<String, Object> headers,
                            Callback callback, int connectTimeout, int readTimeout, int writeTimeout) {
        // A null body sends an empty body still labelled JSON; a String is sent unchanged rather
        // than quoted again by Gson.
        String text = body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body);
        enqueue(request(url, queryParams, headers).post(RequestBody.create(JSON, text)), callback,
                connectTimeout, readTimeout, writeTimeout);
    }

    public static void put(String url, Map<String, Object> body, Map<String, Object> queryParams, Map<String, Object> headers,
                           Callback callback, int connectTimeout, int readTimeout, int writeTimeout) {
        // Only a map is taken here, so the body is always Gson JSON, or empty for null.
        String text = body == null ? "" : GSON.toJson(body);
        enqueue(request(url, queryParams, headers).put(RequestBody.create(JSON, text)), callback,
                connectTimeout, readTimeout, writeTimeout);
    }

    /** POSTs the file itself as the body. */
    public static void upload(String url, String filePath, Map<String, Object> queryParams, Map<String, Object> headers,
                              Callback callback, int connectTimeout, int readTimeout, int writeTimeout) {
        // The whole file becomes the body with the octet-stream type, not a multipart form.
        enqueue(request(url, queryParams, headers).post(RequestBody.create(BINARY, new File(filePath))), callback,
                connectTimeout, readTimeout, writeTimeout);
    }

    /** Saves the body at filePath and answers filePath; a non-2xx answer gives "". */
    public static void download(String url, String filePath, ResultWrapper result,
                                int connectTimeout, int readTimeout, int writeTimeout) {
        enqueue(request(url, null, null).get(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(e, result);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing through try-with-resources releases the connection on every path,
                // including the early return.
                try (Response closing = response) {
                    if (!response.isSuccessful() || response.body() == null) {
                        // A non-2xx status answers success with "" rather than an error, so
                        // callers must test for the empty path.
                        result.success("");
                        return;
                    }
                    File file = new File(filePath);
                    if (file.getParentFile() != null) {
                        // If the folders cannot be made, Files.copy throws IOException and the
                        // call ends in notifyFailure.
                        file.getParentFile().mkdirs();
                    }
                    try (InputStream in = response.body().byteStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    result.success(filePath);
                } catch (IOException e) {
                    notifyFailure(e, result);
                }
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }

    public static void notifyFailure(IOException e, ResultWrapper result) {
        // Every failure uses code "-1"; an exception without a message falls back to toString,
        // which at least names its class.
        result.error("-1", e.getMessage() != null ? e.getMessage() : e.toString(), null);
    }

    private static Request.Builder request(String url, Map<String, Object> queryParams, Map<String, Object> headers) {
        // HttpUrl.get throws IllegalArgumentException on the caller's thread for a URL it cannot
        // parse, so no callback is ever invoked.
        HttpUrl.Builder httpUrl = HttpUrl.get(url).newBuilder();
        if (queryParams != null) {
            for (Map.Entry<String, Object> param : queryParams.entrySet()) {
                // String.valueOf turns a null value into the text "null"; the builder URL-encodes
                // names and values.
                httpUrl.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        Request.Builder builder = new Request.Builder().url(httpUrl.build());
        if (headers != null) {
            for (Map.Entry<String, Object> header : headers.entrySet()) {
                // header replaces an earlier header of the same name.
                builder.header(header.getKey(), String.valueOf(header.getValue()));
            }
        }
        return builder;
    }

    private static void enqueue(Request.Builder request, Callback callback, int connectTimeout, int readTimeout, int writeTimeout) {
        // newBuilder shares the base client's connection pool and dispatcher, and changes made
        // here never reach the shared client.
        OkHttpClient.Builder client = OkHttpClientManager.getClient().newBuilder().addInterceptor(LOGGING);
        // A timeout of 0 or less keeps the shared client's value: (0, 5000, 0) changes only the
        // read timeout, to 5 s.
        if (connectTimeout > 0) {
            client.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
        }
        if (readTimeout > 0) {
            client.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
        }
        if (writeTimeout > 0) {
            client.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
        }
        client.build().newCall(request.build()).enqueue(callback);
    }
}
