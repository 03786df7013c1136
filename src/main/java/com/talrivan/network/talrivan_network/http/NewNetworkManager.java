/*
 * A singleton HTTP front end over one OkHttpClient. For GET and POST, callers pass a BaseRequest
 * and a BaseResponse. buildRequest turns the request into an OkHttp call, which is enqueued; the
 * body is then parsed into the response object and reported through NetworkCallback. putAsyncHttp
 * uploads a file with ProgressRequestBody and reports to an UploadProgressListener. Each entry
 * point first tries to create the client lazily. If no client or no request can be built, it only
 * logs and returns, calling no callback.
 */
package com.talrivan.network.talrivan_network.http;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.util.app_utils.logger.YLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class NewNetworkManager {
    /**
     * buildRequest uses this to choose the HTTP method. It builds no request for PUT, which yields
     * null; file uploads go through putAsyncHttp instead.
     */
    public enum REQ_TYPE {
        GET,
        POST,
        PUT
    }

    /**
     * Selects the POST body encoder in RequestBodyConvert. It is ignored for GET.
     */
    public enum BUILD_TYPE {
        FORM_DATA,
        BYTE,
        JSON,
        TEXT
    }

    /**
     * Created when the class loads. The client inside stays null until init or initIfNeed sets it.
     */
    private final static NewNetworkManager sInstance = new NewNetworkManager();
    private OkHttpClient mOkHttpClient;

    /**
     * Codes passed to callbacks: 1001 for a transport failure, 1002 for an upload answered with a
     * non-2xx status.
     */
    private static final int HTTP_EXCEPTION = 1001;
    private static final int RESULT_EXCEPTION = 1002;
    private static final int PARSE_EXCEPTION = 1003;
    private static final int BUILD_REQUEST_EXCEPTION = 1004;
    private static final int INIT_STATE_EXCEPTION = 1005;
    private NewNetworkManager(){
    }
    public static NewNetworkManager getInstance(){
        return sInstance;
    }

    /**
     * Builds the default client once, with 15 s connect, 20 s read and write timeouts and a 10 MB
     * disk cache (10 * 1024 * 1024 = 10485760 bytes). Later calls are ignored once any client is
     * set, but init(OkHttpClient) can still replace it.
     */
    public void init(Context context){
        if(context == null){
            YLog.e("please init Tracker first! context is NULL.");
            return;
        }
        if(mOkHttpClient != null){
            YLog.e("Tracker has already been inited.");
            return;
        }
        YLog.i("NewNetworkManager init");
        File cacheDir;
        // External cache is tried only when external storage is mounted. Either cache call can
        // still return null, hence the files-dir fallback below.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalCacheDir();

        } else {
            cacheDir = context.getCacheDir();
        }

        if (cacheDir == null) {
            cacheDir = context.getFilesDir();
        }

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .cache(new Cache(cacheDir.getAbsoluteFile(), 10 * 1024 * 1024));
        init(okHttpClientBuilder.build());
    }
    /**
     * Replaces the client unconditionally, including with null.
     */
    public void init(OkHttpClient okHttpClient){
        mOkHttpClient = okHttpClient;
    }

    /**
     * Lets calls work before an explicit init by getting the current Application from
     * android.app.ActivityThread through reflection. Any reflection failure is only printed, which
     * leaves the client null, so the caller logs and returns.
     */
    private void initIfNeed() {
        if (mOkHttpClient == null) {
            try {
                Class<?> activityThread = Class.forName("android.app.ActivityThread");
                Application app = (Application) activityThread.getMethod("currentApplication").invoke(null, (Object[]) null);
                if (app != null) {
                    init(app);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface NetworkCallback<T>{
        void onSuccess(T response);
        void onFailure(int errorCode);
    }

    /**
     * The HTTP method comes from request.reqType, not from which of these methods is called. The
     * callback runs on an OkHttp worker thread. onSuccess fires for every HTTP response, error
     * statuses included, with whatever entity the body produced.
     */
    public <T extends BaseResponse> void getAsyncHttp(final BaseRequest request, final T baseResponse, final NetworkCallback callback){
        initIfNeed();

        if (mOkHttpClient == null) {
            YLog.e("please init NewNetworkManager first!");
            return;
        }

        Request r = null;
        try {
            // Exceptions from building, such as a null reqType, or a null buildType on a POST, are
            // caught. The method then only logs and returns without calling the callback.
            r = buildRequest(request);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (r == null) {
            YLog.e("request can not be null!");
            return;
        }

        Call call = mOkHttpClient.newCall(r);
        Log.d("HttpTrace","request = "+r.toString());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("HttpTrace","request onFailure call = "+call.toString() + " eee = ",e);
                if(callback != null)
                    callback.onFailure(HTTP_EXCEPTION);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is read into a string before close(), because reading it after closing
                // would fail.
                String result = getResponseBody(response);
                response.close();
                if(callback != null){
                    try {
                        // A body that is not a JSON object skips parsing. The entity then stays
                        // whatever the baseResponse held before this call.
                        baseResponse.parserBody(result, new JSONObject(result));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(baseResponse.getResultEntity());
                }
            }
        });
    }
    public <T extends BaseResponse> void postAsyncHttp(final BaseRequest request, final T baseResponse, final NetworkCallback callback){
        initIfNeed();

        if (mOkHttpClient == null) {
            YLog.e("please init IKNetworkManager first!");
            return;
        }

        Request r = null;
        try {
            r = buildRequest(request);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (r == null) {
            YLog.e("request can not be null!");
            return;
        }

        mOkHttpClient.newCall(r).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(callback != null)
                    callback.onFailure(HTTP_EXCEPTION);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so no separate close is needed
                // here.
                String result = response.body().string();
                YLog.i(result);
                if(callback != null){
                    try {
                        baseResponse.parserBody(result, new JSONObject(result));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    callback.onSuccess(baseResponse.getResultEntity());
                }
            }
        });
    }

    /**
     * Only the response status is used; the body is not parsed. The given headers replace
     * request.headers. If the file is missing, buildPutRequest returns null and the method only
     * logs, so neither onStart nor onFailure fires.
     */
    public <T extends BaseResponse> void putAsyncHttp(final UploadRequest request,
                                                      LinkedHashMap<String, String> headers,
                                                      final UploadProgressListener listener) {
        initIfNeed();

        if (mOkHttpClient == null) {
            YLog.e("please init IKNetworkManager first!");
            return;
        }
        Request r = buildPutRequest(request, headers, listener);
        if (r == null) {
            YLog.e("request can not be null!");
            return;
        }
        Call call = mOkHttpClient.newCall(r);
        // onStart runs on the calling thread before the call is queued. Progress then arrives from
        // ProgressRequestBody while OkHttp writes the body.
        if(listener != null){
            listener.onStart();
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(listener != null)
                    listener.onFailure(HTTP_EXCEPTION, "Network Error");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status is used: closing the unread body hands the connection back.
                response.close();
                // isSuccessful means a status from 200 to 299. Anything else, such as 403, reports
                // RESULT_EXCEPTION.
                if(response.isSuccessful()){
                    if(listener != null){
                        listener.onFinished();
                    }
                } else {
                    if(listener != null){
                        listener.onFailure(RESULT_EXCEPTION, "Result Error");
                    }
                }
            }
        });
    }

    /**
     * Asks the source for everything up to end of stream, then decodes a clone so the source's own
     * buffer is not consumed. The charset comes from Content-Type, for example "text/plain;
     * charset=ISO-8859-1". It falls back to UTF-8 when the charset is absent or unsupported. A
     * read error is only printed, so the string holds whatever was buffered by then.
     */
    private String getResponseBody(Response response) {
        Charset UTF8 = Charset.forName("UTF-8");
        ResponseBody responseBody = response.body();
        BufferedSource source = responseBody.source();
        try {
            source.request(Long.MAX_VALUE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Buffer buffer = source.buffer();
        MediaType contentType = responseBody.contentType();
        Charset charset = UTF8;
        if (contentType != null) {
            try {
                charset = contentType.charset(UTF8);
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }
        return buffer.clone().readString(charset);
    }

    /**
     * The File object's identity hash code becomes the progress id handed to the listener, so one
     * listener can tell separate uploads apart. The listener also serves as the body's
     * Progressive.
     */
    private Request buildPutRequest(final UploadRequest request, LinkedHashMap<String, String> headers, final UploadProgressListener listener) {
        //设置请求requestBody
        request.headers = headers;
        File file = new File(request.filePath);
        if (!file.exists()) {
            return null;
        }
        RequestBody requestBody = new ProgressRequestBody(System.identityHashCode(file), MediaType.parse(request.contentType), file, listener);
        Request.Builder requestBuilder = new Request.Builder().url(request.reqUrl);
        requestBuilder.put(requestBody);
        // Headers.of sets exactly these entries as the request's headers.
        if (request.headers != null) requestBuilder.headers(Headers.of(request.headers));
        return requestBuilder.build();
    }

    /**
     * GET sends only the URL. POST builds its body from buildType through RequestBodyConvert.
     * Other request types return null.
     */
    private Request buildRequest(BaseRequest request) {
        if(request == null) return null;
        Request r = null;
        switch (request.reqType) {
            case GET:
                Request.Builder getRequestBuilder = new Request.Builder().url(request.reqUrl);
                getRequestBuilder.method("GET", null);
                r = getRequestBuilder.build();
                break;
            case POST:
                RequestBody requestBody = null;
                switch (request.buildType) {
                    case JSON:
                        requestBody = RequestBodyConvert.convertForJSON(request);
                        break;
                    case TEXT:
                        requestBody = RequestBodyConvert.mapForBody(request.reqBody);
                        break;
                    case FORM_DATA:
                        requestBody = RequestBodyConvert.convertForForm(request);
                        break;
                    case BYTE:
                        requestBody = RequestBodyConvert.convertForByte(request.extInfo);
                        break;
                    default:
                        break;
                }
                r = new Request.Builder()
                        .url(request.reqUrl)
                        .post(requestBody)
                        .build();
                break;
            default:
                break;
        }
        return r;
    }
}
