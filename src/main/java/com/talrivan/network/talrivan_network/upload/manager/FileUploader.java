/*
 * Uploads one local file in two network steps and reports every outcome to an UploadListener on
 * the main thread. The public upload overloads narrow down to the five-argument one: extras go
 * into the shared UploadAtomManager map, and the task is read from the atom map. That method
 * checks config, path and file, computes the file's digest, and POSTs a JSON description to the
 * config's token URL with the atom map as query parameters. From the first entry of the token
 * reply it takes a target URL and headers, then PUTs the file there, forwarding start, progress,
 * success and failure through mHandler.
 */
package com.talrivan.network.talrivan_network.upload.manager;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.talrivan.network.talrivan_network.http.BaseRequest;
import com.talrivan.network.talrivan_network.http.BaseResponse;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.talrivan.network.talrivan_network.http.UploadProgressListener;
import com.talrivan.network.talrivan_network.http.UploadRequest;
import com.talrivan.network.talrivan_network.upload.model.ReqUploadUrlModel;
import com.talrivan.network.talrivan_network.upload.model.ReqUploadUrlParamEntity;
import com.talrivan.network.talrivan_network.upload.model.UploadFileModel;
import com.talrivan.network.talrivan_network.upload.model.UploadUrlResultEntity;
import com.talrivan.network.talrivan_network.upload.utils.IKUploadMd5Utils;
import com.util.app_utils.utils.Jsons;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader {

    /**
     * Bound to the main looper; every listener call goes through post, so callbacks arrive on the
     * main thread, and even a check that fails at once is delivered after upload has returned.
     */
    private Handler mHandler;

    public FileUploader() {
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 上传文件
     *
     * @param type     文件类型
     * @param path     文件路径
     * @param atomMap  埋点信息
     * @param extraMap 扩展信息
     * @param opt      文件变更前对象（可传空）
     * @param listener 上传状态回调监听
     */
    public void upload(final String type, final String path, HashMap<String, String> atomMap, HashMap<String, String> extraMap, String opt, UploadListener listener) {

        // The extras are merged into the process-wide atom map and stay there for later uploads,
        // since nothing in UploadAtomManager removes keys; a null map leaves it unchanged.
        if (extraMap != null) { //设置扩展信息
            UploadAtomManager.getInstance().setExtras(extraMap);
        }

        upload(type, path, atomMap, opt, listener);

    }

    /**
     * 上传文件
     *
     * @param type     文件类型
     * @param path     文件路径
     * @param atomMap  埋点信息，其中"task"为业务任务
     * @param opt      文件变更前对象（可传空）
     * @param listener 上传状态回调监听
     */
    public void upload(final String type, final String path, HashMap<String, String> atomMap, String opt, UploadListener listener) {
        // A null atom map gives "" and a map without "task" gives null; both count as empty and
        // lead to the generated default task.
        final String task = atomMap != null ? atomMap.get("task") : "";

        upload(type, path, task, opt, listener);
    }

    /**
     * 上传文件
     *
     * @param type     文件类型
     * @param path     文件路径
     * @param task     业务任务
     * @param opt      文件变更前对象（可传空）
     * @param listener 上传状态回调监听
     */
    public void upload(final String type, final String path, final String task, final String opt, final UploadListener listener) {
        //static config
        UploadConfig config = IKUploadManager.getInstance().getUploadConfig();
        // Each check below reports one error code and returns before any file or network work;
        // e.g. an unset config gives ERROR_CONFIG (1006) without looking at the path.
        if (config == null) {
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(UploadErrorCode.ERROR_CONFIG, "config is null!");
                    }
                });
            }
            return;
        }

        //check file path
        if (TextUtils.isEmpty(path)) {
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(UploadErrorCode.ERROR_FILEPATH_EMPTY, "file path is empty!");
                    }
                });
            }
            return;
        }

        //check file exists
        final File file = new File(path);
        if (!file.exists()) {
            if (listener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(UploadErrorCode.ERROR_NO_FILE, "no such file!");
                    }
                });
            }
            return;
        }

        //construct req entity
        final ReqUploadUrlModel reqUploadUrlModel = new ReqUploadUrlModel();
        final UploadFileModel uploadFileModel = new UploadFileModel();
        uploadFileModel.filePath = file.getAbsolutePath();
        uploadFileModel.type = type;
        uploadFileModel.length = file.length();
        // The default task is the business name, a slash and the current time in milliseconds,
        // e.g. bizName "demo" at 12345 ms gives "demo/12345".
        uploadFileModel.task = TextUtils.isEmpty(task) ? config.getBizName() + "/" + System.currentTimeMillis() : task;
        uploadFileModel.opt = TextUtils.isEmpty(opt) ? "" : opt;

        reqUploadUrlModel.uid = config.getUid();

        //md5 & base64
        generateMd5AndBase64(uploadFileModel, file);

        // The request takes a list, but this path always sends exactly one entry, and the token
        // callback reads only index 0.
        final ArrayList<UploadFileModel> entityList = new ArrayList<>();
        entityList.add(uploadFileModel);
        reqUploadUrlModel.entityList = entityList;


        HashMap<String, Object> map = new HashMap<>();
        // The entity list is turned into org.json text, then parsed by Jsons into
        // ReqUploadUrlParamEntity objects under the "resource" key, so the body carries type,
        // length, base64 digest, task and opt per file.
        map.put("resource", Jsons.parseJson2List(getUploadRequestJson(reqUploadUrlModel.entityList).toString(), ReqUploadUrlParamEntity.class));

        BaseRequest baseRequest = new BaseRequest();

        // uid must be stored before getAtomMap is read on the next line so that it is among the
        // token URL's query parameters; extras left from earlier calls are appended too.
        UploadAtomManager.getInstance().setUid(config.getUid());
        baseRequest.reqUrl = makeUrl(config.getTokenUrl(), UploadAtomManager.getInstance().getAtomMap());
        baseRequest.reqType = NewNetworkManager.REQ_TYPE.POST;
        baseRequest.buildType = NewNetworkManager.BUILD_TYPE.TEXT;
        baseRequest.reqBody = map;

        BaseResponse<UploadUrlResultEntity> responseMc = new BaseResponse<>(UploadUrlResultEntity.class);
        // Token step: a transport failure or an unusable reply gives the caller ERROR_TOKEN
        // (1004), and the network result code is dropped.
        NewNetworkManager.getInstance().postAsyncHttp(baseRequest, responseMc, new NewNetworkManager.NetworkCallback<UploadUrlResultEntity>() {

            @Override
            public void onFailure(int result) {
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(UploadErrorCode.ERROR_TOKEN, "Get Token Failed");
                        }
                    });
                }
            }

            @Override
            public void onSuccess(UploadUrlResultEntity uploadUrlResultEntity) {
                // The reply is usable only if response has a non-null first element with non-null
                // headers; anything less counts as a token failure.
                if (uploadUrlResultEntity == null || uploadUrlResultEntity.response == null ||
                        uploadUrlResultEntity.response.size() <= 0 || uploadUrlResultEntity.response.get(0) == null ||
                        uploadUrlResultEntity.response.get(0).headers == null) {
                    if (listener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFailure(UploadErrorCode.ERROR_TOKEN, "Get Token Failed");
                            }
                        });
                    }
                } else {
                    final UploadFileModel entity = entityList.get(0);
                    entity.uploadUrlEntity = uploadUrlResultEntity.response.get(0);
                    entity.uploadState = 0;

                    // The reply's multi-valued headers are flattened to their first value, keeping
                    // order; a key whose list or first value is null is dropped, e.g.
                    // {Content-Type:[image/png, x]} yields Content-Type=image/png.
                    Map<String, List<String>> headers = new LinkedHashMap<>(entity.uploadUrlEntity.headers);
                    LinkedHashMap<String, String> curHeaders = new LinkedHashMap<>();
                    for (String key : headers.keySet()) {
                        List<String> value = headers.get(key);
                        if (value != null && value.get(0) != null) {
                            curHeaders.put(key, headers.get(key).get(0));
                        }
                    }
                    UploadRequest uploadRequest = new UploadRequest();
                    uploadRequest.filePath = entity.filePath;
                    uploadRequest.reqUrl = entity.uploadUrlEntity.url;
                    uploadRequest.reqType = NewNetworkManager.REQ_TYPE.PUT;
                    // The PUT goes to the URL from the token reply with the flattened headers; the
                    // content type is the "Content-Type" value, or null when the reply had none.
                    uploadRequest.contentType = curHeaders.get("Content-Type");

                    //execute upload file
                    NewNetworkManager.getInstance().putAsyncHttp(uploadRequest, curHeaders, new UploadProgressListener() {

                        @Override
                        public void onFinished() {
                            // The listener gets effect_url when the reply has one, otherwise the
                            // upload URL itself, together with realMd5 rather than the base64
                            // digest sent in the token request.
                            if (entity != null && entity.uploadUrlEntity != null && entity.uploadUrlEntity.effect_url != null) {
                                final String effectUrl = entity.uploadUrlEntity.effect_url;
                                if (listener != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess(effectUrl, entity.realMd5);
                                        }
                                    });
                                }
                            } else {
                                if (listener != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onSuccess(entity.uploadUrlEntity.url, entity.realMd5);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (listener != null) {
                                mHandler.post(listener::onStart);
                            }
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMsg) {
                            // The backend's errorCode and errorMsg are discarded; callers always
                            // get ERROR_UPLOAD (1005) with a fixed message.
                            if (listener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFailure(UploadErrorCode.ERROR_UPLOAD, "Upload Error");
                                    }
                                });
                            }
                        }

                        @Override
                        public void onProgress(final long totalSize, final long curSize, boolean done, int flag) {
                            // done and flag are dropped, and each progress event posts one
                            // main-thread message.
                            if (listener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onProgress(totalSize, curSize);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Turns each model into a JSON object whose "md5" field holds the base64 digest. Returns null
     * for a null or empty list, and an entry whose put throws JSONException is left out of the
     * array.
     */
    private JSONArray getUploadRequestJson(List<UploadFileModel> entityList) {
        JSONArray jsonArray = null;
        if (entityList != null && entityList.size() > 0) {
            jsonArray = new JSONArray();
            for (UploadFileModel entity : entityList) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("type", entity.type);
                    jsonObject.put("length", entity.length);
                    jsonObject.put("md5", entity.base64);
                    jsonObject.put("task", entity.task);
                    jsonObject.put("opt", entity.opt);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Fills realMd5 from IKUploadMd5Utils.encodeToString and base64 from Android Base64 of the
     * same digest bytes; NO_WRAP keeps line breaks out of the value. When the digest is null, both
     * fields are left as they were.
     */
    private void generateMd5AndBase64(UploadFileModel uploadFileModel, File file) {
        byte[] bytes = IKUploadMd5Utils.getMd5Digest(file);
        if (bytes != null) {
            uploadFileModel.realMd5 = IKUploadMd5Utils.encodeToString(bytes);
            String base64Md5 = "";
            try {
                // If Base64 throws, the empty string set just above is stored instead.
                base64Md5 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
            uploadFileModel.base64 = base64Md5;
        }
    }

    /**
     * 拼接网络请求的最终URL，并编码参数至UTF-8字符集(仅供upload使用,不是公用的)
     *
     * @param url
     * @param args
     * @return
     */
    private String makeUrl(String url, Map<String, String>... args) {
        // An empty token URL throws IllegalAccessError here, so upload ends with an exception
        // rather than a listener callback when getTokenUrl is empty.
        if (TextUtils.isEmpty(url))
            throw new IllegalAccessError("URL为空");

        StringBuffer urlbuilder = new StringBuffer();

        if (Uri.parse(url).getQueryParameterNames().size() != 0)
            urlbuilder.append(url + "&");
        else if (url.charAt(url.length() - 1) != '?')
            urlbuilder.append(url + "?");
        else
            urlbuilder.append(url);


        //拼接path的query Params
        if (null != args) {
            for (Map<String, String> map : args) {
                if (null != map && map.size() > 0) {
                    Set<Map.Entry<String, String>> set = map.entrySet();
                    for (Map.Entry<String, String> entry : set) {
                        // Only null values are skipped here, and the key is written unencoded.
                        if (entry.getValue() == null) continue;
                        String key = entry.getKey();
                        String value = entry.getValue().toString();
                        char last = urlbuilder.charAt(urlbuilder.length() - 1);
                        if (last != '?' && last != '&')
                            urlbuilder.append("&");
                        try {
                            urlbuilder.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return urlbuilder.toString();
    }



}
