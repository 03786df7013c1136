/*
 * Coordinates log uploads through one process-wide instance, started either by the server or by a
 * shake. After init stores a validated config, the first resumed activity schedules queryFetchTask
 * on the main thread. That call posts the business name to the status query URL. When the server
 * answers status 1, it uploads every collected path and reports the resulting path to the result
 * update URL through confirmFetchResult. registerShake adds a second trigger that forwards upload
 * progress to the caller's listener. The config, the path set and the current shake detector are
 * shared state; querying, confirming and uploading do nothing until init has succeeded, and
 * registerShake throws instead.
 */
package com.wellara.inke_log_uploader.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;

import com.wellara.inke_log_uploader.model.BaseModel;
import com.wellara.inke_log_uploader.model.QueryStatusModel;
import com.wellara.inke_log_uploader.shake.IKShakeShake;
import com.talrivan.network.talrivan_network.http.BaseRequest;
import com.talrivan.network.talrivan_network.http.BaseResponse;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.talrivan.network.talrivan_network.http.UrlHelper;
import com.util.app_utils.atom.AtomManager;
import com.util.app_utils.logger.YLog;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class IKLogUploadManager {

    public final static String TAG = "IKLogUploadManager";
    private static final int STATE_NEED_UPLOAD = 1;

    private static final String FIELD_APP_NAME = "app_name";
    private static final String FIELD_RESULT = "result";
    private static final String FIELD_URL = "url";

    /**
     * Created eagerly with the class, so getInstance never returns null and needs no locking.
     */
    private static final IKLogUploadManager ourInstance = new IKLogUploadManager();
    /**
     * Set once by the first init that passes validation and never replaced; null means not
     * initialized, which the other methods check before doing any work.
     */
    private LogUploadConfig mConfig;
    /**
     * Current shake detector, replaced by registerShake and set to null by unRegisterShake, so the
     * upload callbacks re-read and null-check it before each use.
     */
    private IKShakeShake mIKShakeShake;
    /**
     * Paths collected by addPath and upload. The set drops duplicates, and nothing shown removes
     * entries, so each path is part of every later upload. Copy-on-write iteration works on a
     * snapshot, so adds from other threads during an iteration do not throw.
     */
    private CopyOnWriteArraySet mPaths = new CopyOnWriteArraySet();
    /**
     * Bound to the main looper; unRegisterShake clears any callbacks queued on it.
     */
    private Handler mHandler;

    public static IKLogUploadManager getInstance() {
        return ourInstance;
    }

    private IKLogUploadManager() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 初始化
     */
    public void init(LogUploadConfig config) {
        // All validation runs before the already-initialized check, so a bad config throws even on
        // a repeat call.
        if (config == null) {
            throw new RuntimeException("LogUploadConfig is NULL!!!");
        }

        if (config.getContext() == null) {
            throw new IllegalArgumentException("Context is empty.");
        }

        if (TextUtils.isEmpty(config.getResultUpdateUrl())) {
            throw new IllegalArgumentException("Result update url is empty, check your 'getResultUpdateUrl' function.");
        }

        if (TextUtils.isEmpty(config.getStatusQueryUrl())) {
            throw new IllegalArgumentException("Status query url is empty, check your 'getStatusQueryUrl' function.");
        }

        // The first valid config wins; later calls only log a warning and register no second
        // lifecycle callback.
        if (mConfig != null) {
            YLog.w(TAG, "IKLogUploader has been initialized, reject to re-initialize.");
            return;
        }

        mConfig = config;

        ((Application) mConfig.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                ((Application) mConfig.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(this);
                // MessageQueue is reached through Looper.getQueue, which exists only from API 23;
                // older devices use a fixed 10-second delay instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            queryFetchTask();
                            // Returning false removes the idle handler, so the query fires only on
                            // the first idle moment of the main thread.
                            return false;
                        }
                    });
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            queryFetchTask();
                        }
                    }, 10 * 1000);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });

        YLog.i(TAG, "IKLogUploader is initialized.");
    }

    public void queryFetchTask() {
        if (mConfig == null) {
            YLog.e(TAG, "IKLogUploadManager is not initialized, reject to query fetch task.");
            return;
        }

        YLog.d(TAG, "querying log fetch task ...");

        // The atom model's map is merged into the status query URL by UrlHelper.makeUrl, while the
        // JSON body carries only the business name under app_name.
        String url = UrlHelper.makeUrl(mConfig.getStatusQueryUrl(), AtomManager.getInstance().getAtomModel().toNewMap());
        BaseRequest req = new BaseRequest();
        req.reqUrl = url;
        req.reqType = NewNetworkManager.REQ_TYPE.POST;
        req.buildType = NewNetworkManager.BUILD_TYPE.JSON;
        req.reqBody = new HashMap<>();
        req.reqBody.put(FIELD_APP_NAME, mConfig.getBizName());

        BaseResponse response = new BaseResponse<>(QueryStatusModel.class);

        NewNetworkManager.getInstance().postAsyncHttp(req, response, new NewNetworkManager.NetworkCallback<QueryStatusModel>() {

            @Override
            public void onSuccess(QueryStatusModel result) {
                // A missing body or data block counts as a parse failure; nothing is uploaded and
                // the server is not told.
                if (result == null || result.data == null) {
                    YLog.e(TAG, "query log fetch task failed, caused by parse response failed!");
                    return;
                }

                // Only status 1 starts an upload; status 0, for example, falls to the else branch
                // and only logs.
                if (result.data.status == STATE_NEED_UPLOAD) {
                    YLog.i(TAG, "query log fetch task successfully , be ready to upload log file.");

                    // The whole path set is uploaded, and only a success leads to the confirm
                    // call; a failure is logged and the server gets no report.
                    upload(new LogUploadListener() {
                        @Override
                        public void onStart() {
                            YLog.i(TAG, "Start to fetch log file.");
                        }

                        @Override
                        public void onProgress(long current, long total) {

                        }

                        @Override
                        public void onSuccess(String path) {
                            YLog.i(TAG, "Fetch log file successfully.");
                            confirmFetchResult(path);
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                            YLog.e(TAG, "Fetch log file failed, error code: " + code + ", error msg: " + msg);
                        }
                    });
                } else {
                    YLog.i(TAG, "query log fetch task successfully, not need to upload log file, status: " + result.data.status + ".");
                }
            }

            @Override
            public void onFailure(int errCode) {
                YLog.e(TAG, "query log fetch task failed, caused by network request, network error code: " + errCode + ".");
            }
        });
    }

    public void confirmFetchResult(String url) {
        if (mConfig == null) {
            YLog.e(TAG, "IKLogFetcher is not initialized, reject to confirm fetch result.");
            return;
        }

        YLog.d(TAG, "confirming log file fetch result ...");

        // The URL is decorated the same way as the status query; the body nests the uploaded path,
        // giving app_name plus a result map holding url.
        String reportUrl = UrlHelper.makeUrl(mConfig.getResultUpdateUrl(), AtomManager.getInstance().getAtomModel().toNewMap());
        BaseRequest req = new BaseRequest();
        req.reqUrl = reportUrl;
        req.reqType = NewNetworkManager.REQ_TYPE.POST;
        req.buildType = NewNetworkManager.BUILD_TYPE.JSON;
        req.reqBody = new HashMap<>();
        req.reqBody.put(FIELD_APP_NAME, mConfig.getBizName());
        HashMap result = new HashMap();
        req.reqBody.put(FIELD_RESULT, result);
        // The map was already placed in the body by reference, so filling it afterwards still
        // reaches the request.
        result.put(FIELD_URL, url);

        BaseResponse response = new BaseResponse<>(BaseModel.class);

        NewNetworkManager.getInstance().postAsyncHttp(req, response, new NewNetworkManager.NetworkCallback<BaseModel>() {
            @Override
            public void onSuccess(BaseModel result) {
                if (result == null) {
                    YLog.e(TAG, "Confirm log file fetch result failed, no response.");
                    return;
                }

                // dm_error 0 is the success signal; any other value is logged together with the
                // server's error_msg.
                if (result.dm_error == 0) {
                    YLog.i(TAG, "Confirm log file fetch result successfully.");
                } else {
                    YLog.e(TAG, "Confirm log file fetch result failed, error code: " + result.dm_error + ", error msg: " + result.error_msg + ".");
                }
            }

            @Override
            public void onFailure(int errCode) {
                YLog.e(TAG, "Confirm log file fetch result failed, caused by network request, network error code: " + errCode + ".");
            }
        });
    }

    public void addPath(String path) {
        // Null and empty strings are rejected; a repeated path is ignored by the set.
        if (TextUtils.isEmpty(path)) {
            YLog.e(TAG, "can not add an empty path.");
            return;
        }
        mPaths.add(path);
    }

    /**
     * 注册摇一摇，监听上传
     */
    public void registerShake(final LogUploadListener listener) {
        if (mConfig == null) {
            throw new RuntimeException("You should init 'IKLogUploadManager' First!!!");
        }

        // The detector is started right away, after an earlier one is stopped. Uploads need the
        // config, which the check above guarantees.
        if (mIKShakeShake != null) {
            mIKShakeShake.onPause();
        }
        mIKShakeShake = new IKShakeShake(mConfig.getContext());
        mIKShakeShake.onResume();
        mIKShakeShake.setOnShakeListener(new IKShakeShake.OnShakeListener() {
            @Override
            public void onShake() {
                // The detector is paused while an upload runs, so further shakes cannot start
                // overlapping uploads; it is resumed on success or failure.
                if (mIKShakeShake != null) {
                    mIKShakeShake.onPause();
                }

                upload(new LogUploadListener() {
                    @Override
                    public void onStart() {
                        if (listener != null) {
                            listener.onStart();
                        }
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        if (listener != null) {
                            listener.onProgress(current, total);
                        }
                    }

                    @Override
                    public void onSuccess(String path) {
                        // The field is re-read here, so if unRegisterShake ran during the upload
                        // the detector stays off; a null listener simply gets no callbacks.
                        if (mIKShakeShake != null) {
                            mIKShakeShake.onResume();
                        }
                        if (listener != null) {
                            listener.onSuccess(path);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (mIKShakeShake != null) {
                            mIKShakeShake.onResume();
                        }
                        if (listener != null) {
                            listener.onFailure(code, msg);
                        }
                    }
                });
            }
        });

        YLog.i(TAG, "register shake successfully.");
    }

    /**
     * 解除摇一摇监听
     */
    public void unRegisterShake() {
        // Clears anything pending on the main-thread handler before the detector is dropped.
        mHandler.removeCallbacksAndMessages(null);
        if (mIKShakeShake != null) {
            mIKShakeShake.onPause();
            mIKShakeShake = null;
            YLog.i(TAG, "unregister shake successfully.");
        } else {
            YLog.i(TAG, "need not to unregister shake.");
        }
    }

    /**
     * 上传所有文件
     */
    public void upload(LogUploadListener listener) {
        String path = null;
        if (YLog.getLoggerConfig() != null) {
            // The logger's own log path is added on every call; the set keeps it only once, so
            // repeated uploads do not duplicate it.
            path = YLog.getLoggerConfig().logPath;
        }
        if (mPaths != null && !TextUtils.isEmpty(path)) {
            mPaths.add(path);
        }

        // The manager's shared set itself is passed on, including paths from addPath and from
        // earlier calls.
        upload(mPaths, listener);
    }

    /**
     * 上传指定文件
     */
    public void upload(CopyOnWriteArraySet paths, LogUploadListener listener) {
        // Without init this only logs: the listener gets neither onStart nor onFailure, so a
        // caller waiting on it hears nothing.
        if (mConfig == null) {
            YLog.e(TAG,"You should init loguploader First!!!");
            return;
        }

        // Each call builds a new LogUploader from the stored config, the given paths and the
        // listener, and starts it at once.
        new LogUploader(mConfig, paths, listener).upload();
    }
}
