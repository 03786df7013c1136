/*
 * Bridges a Flutter method channel to native HTTP and file-upload code, returning each outcome to
 * Dart as a string. onMethodCall routes each call by name to a handler that reads its arguments,
 * wraps the MethodChannel.Result, and hands work to NetworkClient (get, post, put, upload,
 * download) or to the IKUploadManager singleton (typed upload). HTTP handlers answer from OkHttp
 * callbacks with the response body text. Typed uploads answer with a JSON summary and also stream
 * progress fractions over a second, static message channel that registerWith creates and
 * postProgress sends on through the main looper.
 */
package app.flutter.network;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.talrivan.network.talrivan_network.upload.manager.IKUploadManager;
import com.talrivan.network.talrivan_network.upload.manager.UploadConfig;
import com.talrivan.network.talrivan_network.upload.manager.UploadListener;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * FlutterMethodCallHandler
 */
public class NetworkPlugin implements MethodChannel.MethodCallHandler {

    /**
     * Shared by every instance through getGson to serialise the typed-upload result maps.
     */
    public static Gson gson = new Gson();
    /**
     * Bound to the main looper so that postProgress sends on the main thread, which Flutter
     * platform channels require, whatever thread the upload listener calls from.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public NetworkPlugin(BinaryMessenger messenger) {
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Names must match the method strings the Dart side invokes; any other name is answered
        // with notImplemented.
        switch (call.method) {
            case "setLogEnable":
                handleSetLogEnable(call, result);
                break;
            case "get":
                handleGet(call, result);
                break;
            case "post":
                handlePost(call, result);
                break;
            case "put":
                handlePut(call, result);
                break;
            case "upload":
                handleUpload(call, result);
                break;
            case "download":
                handleDownload(call, result);
                break;
            case "uploadWithType":
                handleUploadWithType(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    public final void handleSetLogEnable(MethodCall call, final MethodChannel.Result result) {
        // The Boolean is passed on unchanged, so a missing "enableLog" arrives as null.
        Boolean enableLog = call.argument("enableLog");
        NetworkClient.setLogEnable(enableLog);
        result.success(null);
    }

    public final void handleGet(MethodCall call, final MethodChannel.Result result) {
        String url = call.argument("url");
        Map<String, Object> headers = call.argument("headers");
        Map<String, Object> queryParams = call.argument("queryParams");

        int connectTimeout = getIntArgument(call, "connectTimeout");
        int readTimeout = getIntArgument(call, "readTimeout");
        int writeTimeout = getIntArgument(call, "writeTimeout");

        final ResultWrapper resultWrapper = new ResultWrapper(result);

        NetworkClient.get(url, headers, queryParams, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any non-2xx status or missing body still resolves as success with an empty
                // string, so a 404 reaches Dart as "" and not as an error.
                String responseMsg = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseMsg = response.body().string();
                }
                // Closing releases the connection; by this point the body has been read fully into
                // responseMsg.
                response.close();
                resultWrapper.success(responseMsg);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Only transport-level IOExceptions reach this branch; HTTP error codes go through
                // onResponse.
                NetworkClient.notifyFailure(e, resultWrapper);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }

    public final void handlePost(MethodCall call, final MethodChannel.Result result) {
        String url = call.argument("url");
        // Typed as Object, unlike the Map body of put, so the Dart side may pass any
        // codec-supported value.
        Object body = call.argument("body");
        Map<String, Object> queryParams = call.argument("queryParams");
        Map<String, Object> headers = call.argument("headers");

        int connectTimeout = getIntArgument(call, "connectTimeout");
        int readTimeout = getIntArgument(call, "readTimeout");
        int writeTimeout = getIntArgument(call, "writeTimeout");

        final ResultWrapper resultWrapper = new ResultWrapper(result);

        NetworkClient.post(url, body, queryParams, headers, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseMsg = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseMsg = response.body().string();
                }
                response.close();
                resultWrapper.success(responseMsg);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetworkClient.notifyFailure(e, resultWrapper);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }

    public final void handlePut(MethodCall call, final MethodChannel.Result result) {
        String url = call.argument("url");
        Map<String, Object> body = call.argument("body");
        Map<String, Object> queryParams = call.argument("queryParams");
        Map<String, Object> headers = call.argument("headers");

        int connectTimeout = getIntArgument(call, "connectTimeout");
        int readTimeout = getIntArgument(call, "readTimeout");
        int writeTimeout = getIntArgument(call, "writeTimeout");

        final ResultWrapper resultWrapper = new ResultWrapper(result);

        NetworkClient.put(url, body, queryParams, headers, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseMsg = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseMsg = response.body().string();
                }
                response.close();
                resultWrapper.success(responseMsg);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetworkClient.notifyFailure(e, resultWrapper);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }

    public final void handleUpload(MethodCall call, final MethodChannel.Result result) {
        String url = call.argument("url");
        String filePath = call.argument("filePath");
        Map<String, Object> queryParams = call.argument("queryParams");
        Map<String, Object> headers = call.argument("headers");

        int connectTimeout = getIntArgument(call, "connectTimeout");
        int readTimeout = getIntArgument(call, "readTimeout");
        int writeTimeout = getIntArgument(call, "writeTimeout");

        final ResultWrapper resultWrapper = new ResultWrapper(result);

        NetworkClient.upload(url, filePath, queryParams, headers, new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseMsg = "";
                if (response.isSuccessful() && response.body() != null) {
                    responseMsg = response.body().string();
                }
                response.close();
                resultWrapper.success(responseMsg);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                NetworkClient.notifyFailure(e, resultWrapper);
            }
        }, connectTimeout, readTimeout, writeTimeout);
    }

    public final void handleUploadWithType(MethodCall call, final MethodChannel.Result result) {
        String type = call.argument("type");
        String filePath = call.argument("filePath");
        String opt = call.argument("opt");
        String task = call.argument("task");

        // extra is filled here but not passed to the upload manager.
        final Map<String, Object> extra = new HashMap<>();
        extra.put("task", task);

        // The Flutter result is always answered with success; Dart tells outcomes apart by the
        // "dm_error" field of the JSON, which is 0 on success and the listener's error code
        // otherwise.
        IKUploadManager.getInstance().uploadResourceWithTypeAndOpt(type, filePath, opt, new UploadListener() {
            @Override
            public void onStart() {
                // Progress is pushed on the separate channel and never through result, which can
                // be answered only once.
                dispatchProgress(NetworkPlugin.this, 0);
            }

            @Override
            public void onSuccess(String url, String md5) {
                Map<String, Object> data = new HashMap<>();
                // On success the JSON has the shape {"dm_error":0,"err_msg":<fixed
                // message>,"data":{"url":...,"md5":...}}.
                data.put("dm_error", 0);
                data.put("err_msg", "上传成功");
                Map<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("url", url);
                fileInfo.put("md5", md5);
                data.put("data", fileInfo);
                String json = getGson().toJson(data);
                result.success(json);
                // A final 1.0 follows the result, so listeners see completion even if earlier
                // onProgress calls stopped short.
                dispatchProgress(NetworkPlugin.this, 1.0f);
            }

            @Override
            public void onFailure(int errorCode, String errMsg) {
                Map<String, Object> data = new HashMap<>();
                data.put("dm_error", errorCode);
                data.put("err_msg", errMsg);
                String json = getGson().toJson(data);
                result.success(json);
                // Progress drops back to 0 so a listener does not keep showing a partial bar after
                // the failure.
                dispatchProgress(NetworkPlugin.this, 0);
            }


            @Override
            public void onProgress(long total, long current) {
                // The product with 1.0f makes this float division; for example 256 of 1024 bytes
                // gives 0.25, while a total of 0 gives NaN or infinity.
                dispatchProgress(NetworkPlugin.this, current * 1.0f / total);
            }
        });

    }

    public final void handleDownload(MethodCall call, final MethodChannel.Result result) {
        String url = call.argument("url");
        String filePath = call.argument("filePath");

        int connectTimeout = getIntArgument(call, "connectTimeout");
        int readTimeout = getIntArgument(call, "readTimeout");
        int writeTimeout = getIntArgument(call, "writeTimeout");

        // Unlike the other HTTP handlers, download hands the wrapped result straight to
        // NetworkClient, which answers it itself.
        NetworkClient.download(url, filePath, new ResultWrapper(result), connectTimeout, readTimeout, writeTimeout);
    }

    /**
     * Yields 0 when the key is missing or null, and NetworkClient receives that 0 as is. Values
     * must fit in 32 bits, because the standard codec delivers larger Dart ints as Long, and
     * assigning one to Integer throws ClassCastException.
     */
    public final int getIntArgument(MethodCall call, String key) {
        int retVal = 0;
        if (call.hasArgument(key)) {
            Integer value = call.argument(key);
            if (value != null) {
                retVal = value.intValue();
            }
        }
        return retVal;
    }

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        // The channel name must equal the one used by the Dart MethodChannel.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), "talrivan_network");
        channel.setMethodCallHandler(new NetworkPlugin(registrar.messenger()));
        // Stored statically and replaced on each registration, so every plugin instance sends
        // progress to the most recently registered messenger. With StandardMessageCodec the Float
        // values reach Dart as a double.
        uploadProgressChannel = new BasicMessageChannel<>(registrar.messenger(), "upload_with_type_progress", new StandardMessageCodec());
    }

    public static Gson getGson() {
        return gson;
    }

    public static void init(Context application, UploadConfig config) {
        // Configures the same IKUploadManager singleton that handleUploadWithType uses later.
        IKUploadManager.getInstance().init(config);
    }

    public final void postProgress(final float current) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The null check covers progress posted before registerWith has assigned the
                // channel; such values are dropped.
                if (getUploadProgressChannel() != null) {
                    getUploadProgressChannel().send(current);
                }
            }
        });
    }

    public static BasicMessageChannel getUploadProgressChannel() {
        return uploadProgressChannel;
    }

    /**
     * Static entry point that lets the anonymous UploadListener reach the instance's handler via
     * NetworkPlugin.this.
     */
    public static void dispatchProgress(NetworkPlugin plugin, final float current) {
        plugin.postProgress(current);
    }

    public static BasicMessageChannel<Object> uploadProgressChannel;
}
