/*
 * Collects every regular file under a set of log directories, packs them into one zip named by
 * timestamp on a background thread, then uploads it in two network steps. First a POST sends the
 * zip's type, length, Base64 MD5 and task name to the token URL and gets back an upload URL with
 * headers, then a PUT sends the file to that URL. upload() starts the chain, and zipLogs,
 * appendToZip and uploadLogs hand control forward through callbacks rather than return values.
 * Listener callbacks are posted to a main-looper handler, and once the zip exists it is deleted
 * whenever the chain ends, by success or failure.
 */
package com.wellara.inke_log_uploader.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.wellara.inke_log_uploader.model.TrackLogResult;
import com.wellara.inke_log_uploader.utils.IKLogMd5Utils;
import com.wellara.inke_log_uploader.utils.IKStorageUtils;
import com.talrivan.network.talrivan_network.http.BaseRequest;
import com.talrivan.network.talrivan_network.http.BaseResponse;
import com.talrivan.network.talrivan_network.http.NewNetworkManager;
import com.talrivan.network.talrivan_network.http.UploadProgressListener;
import com.talrivan.network.talrivan_network.http.UploadRequest;
import com.talrivan.network.talrivan_network.http.UrlHelper;
import com.talrivan.network.talrivan_network.upload.model.ReqUploadUrlModel;
import com.talrivan.network.talrivan_network.upload.model.ReqUploadUrlParamEntity;
import com.talrivan.network.talrivan_network.upload.model.UploadFileModel;
import com.talrivan.network.talrivan_network.upload.model.UploadUrlResultEntity;
import com.util.app_utils.atom.AtomManager;
import com.util.app_utils.logger.YLog;
import com.util.app_utils.utils.Jsons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {

    private LogUploadConfig mConfig;
    /**
     * Directory paths to collect. Elements are cast to String while iterating, so each must be a
     * String.
     */
    private CopyOnWriteArraySet mPaths;
    private LogUploadListener mLogUploadListener;
    /**
     * Bound to the main looper, so every listener callback runs on the main thread whichever
     * thread produced the result.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public LogUploader(LogUploadConfig mConfig, CopyOnWriteArraySet paths, LogUploadListener logUploadListener) {
        this.mConfig = mConfig;
        this.mPaths = paths;
        this.mLogUploadListener = logUploadListener;
    }

    /**
     * Returns at once. The whole zip-and-upload chain runs on a new thread named LogUploadTask,
     * and each call starts its own thread and its own zip file.
     */
    public void upload() {
        Runnable logRunnable = new Runnable() {
            @Override
            public void run() {
                zipLogs(mPaths);
            }
        };
        Thread logThread = new Thread(logRunnable);
        logThread.setName("LogUploadTask");
        logThread.start();
    }

    /**
     * 打包zip
     */
    private void zipLogs(CopyOnWriteArraySet paths) {
        // Called before any file is collected, so whatever YLog writes out on flush can be
        // included in the zip.
        YLog.flush();
        // onStart is posted before any path check, so the listener sees it even when the run fails
        // right after.
        if (mLogUploadListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLogUploadListener.onStart();
                }
            });
        }
        if (paths != null && paths.size() > 0) {
            // The zip is named after the current time in milliseconds, e.g. 12345.zip under the
            // storage root, so runs in different milliseconds don't overwrite each other.
            String rootPath = IKStorageUtils.getRootPath(mConfig.getContext()) + File.separator + System.currentTimeMillis() + ".zip";
            File zipFile = new File(rootPath);
            // A failed createNewFile is only printed, because FileOutputStream in appendToZip
            // creates the file itself when it opens it.
            if (!zipFile.exists()) {
                try {
                    zipFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            List<File> fileList = new ArrayList<>();
            // Files from every directory go into one list. Paths that don't exist or aren't
            // directories are skipped here without a log line.
            for (String path : (CopyOnWriteArraySet<String>) paths) {
                File dir = new File(path);
                if (dir.exists() && dir.isDirectory() && dir.listFiles() != null) {
                    // getFileList fills and returns the list passed in. It returns null only when
                    // a path check fails, and this caller has already made those checks.
                    ArrayList<File> files = getFileList(path, new ArrayList<File>());
                    if (files != null)
                        fileList.addAll(files);
                }
            }

            // Directories holding only empty subdirectories give an empty list, which removes the
            // empty zip and reports ERROR_LOG_PATH_EMPTY.
            if (fileList.size() > 0) {
                appendToZip(zipFile, fileList, new ZipFileListener() {
                    @Override
                    public void onZipped(File zipFile) {
                        // Runs on the LogUploadTask thread, so the token request is issued from
                        // there.
                        uploadLogs(zipFile);
                    }

                    @Override
                    public void onError(Exception e) {
                        // The partly written zip is removed before the failure is reported.
                        delete(zipFile);
                        if (mLogUploadListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLogUploadListener.onFailure(UploadErrorCode.ERROR_ZIP, "ZipError");
                                }
                            });
                        }
                    }
                });
            } else {
                delete(zipFile);
                if (mLogUploadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(UploadErrorCode.ERROR_LOG_PATH_EMPTY, "Nothing in LogPath or LogPath is Wrong");
                        }
                    });
                }
            }
        } else {
            if (mLogUploadListener != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLogUploadListener.onFailure(UploadErrorCode.ERROR_NO_LOG_PATH, "No LogPaths");
                    }
                });
            }
        }
    }

    /**
     * 遍历文件夹下所有文件，返回文件列表
     */
    private ArrayList<File> getFileList(String path, ArrayList<File> files) {
        // Recurses depth first and adds regular files to the one shared list, which is passed down
        // and returned, so the caller gets files at any depth in a single list.
        if (TextUtils.isEmpty(path)) return null;
        File directory = new File(path);
        if (!directory.exists()) {
            YLog.e("IKLogUploadManager", "Find a non-existent path!!!  path info: " + path);
            return null;
        }
        if (!directory.isDirectory()) {
            YLog.e("IKLogUploadManager", "Find a path which is not dir!!!  path info: " + path);
            return null;
        }
        // listFiles can return null on an I/O error, in which case this directory adds nothing.
        File[] fileList = directory.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    getFileList(fileList[i].getAbsolutePath(), files);
                } else {
                    if (fileList[i].isFile())
                        files.add(fileList[i]);
                }
            }
        }
        return files;
    }

    /**
     * 把所有File append到一个zip包
     */
    public void appendToZip(File zipFile, Iterable<File> files, ZipFileListener listener) {
        // Both streams close on every path, an error midway included.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Counter prefixed to entry names so same-named files from different directories
            // become distinct entries, e.g. app.log and sub/app.log become 1_app.log and
            // 2_app.log. ZipOutputStream throws on duplicate entry names.
            int i = 1;
            // 遍历所有文件
            Iterator iterator = files.iterator();
            while (iterator.hasNext()) {
                File f = (File) iterator.next();
                // Null elements are skipped and do not use up a counter value.
                if (f != null) {
                    // 获取带路径的文件名
                    String fileName = f.getAbsolutePath();
                    // 获取真实的文件名
                    int index = fileName.lastIndexOf("/");
                    // With no slash in the path the full path is kept as the entry name and the
                    // counter does not advance.
                    if (index != -1) {
                        fileName = i + "_" + fileName.substring(index + 1);
                        i++;
                    }

                    // Each entry is opened, filled from its file and closed before the next
                    // putNextEntry.
                    zip.putNextEntry(new ZipEntry(fileName));

                    try (FileInputStream in = new FileInputStream(f)) {
                        copyStream(in, zip);
                    }
                    zip.closeEntry();
                }
            }
            // finish writes the zip's central directory, so onZipped only ever receives a complete
            // archive.
            zip.finish();
            zip.close();
            if (listener != null) {
                listener.onZipped(zipFile);
            }
        } catch (IOException ioe) {
            if (listener != null) {
                listener.onError(ioe);
            }
            ioe.printStackTrace();
        }
    }

    /**
     * Copy the contents of an InputStream to an OutputStream until EOF.
     *
     * @param in  an InputStream.
     * @param out an OutputStream.
     * @throws IOException if IO exception happens.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 2048-byte chunks until read returns -1. A 5000-byte file goes as 2048, 2048
        // and 904 bytes. Neither stream is closed here, because the caller owns both.
        byte[] buffer = new byte[2048];
        while (true) {
            int nread = in.read(buffer);
            if (nread < 0) {
                return;
            } else {
                out.write(buffer, 0, nread);
            }
        }
    }

    /**
     * A failed delete only logs a warning, and any exception, including one from a null file, is
     * swallowed, so cleanup never stops the failure report that follows.
     */
    public static void delete(File file) {
        try {
            if (!file.delete()) {
                Log.w("Uploader", "delete file failed, file = " + file);
            }
        } catch (Exception ignore) {
        }
    }


    /**
     * Callbacks for appendToZip. At most one of them is called per call: onZipped after a complete
     * zip, onError on an IOException.
     */
    public interface ZipFileListener {
        void onZipped(File zipFile);

        void onError(Exception e);
    }

    /**
     * 上传zip包
     */
    private void uploadLogs(final File file) {
        // Builds one upload model for the zip, which ends up as the only entry of the request
        // list.
        final ReqUploadUrlModel reqUploadUrlModel = new ReqUploadUrlModel();
        final UploadFileModel uploadFileModel = new UploadFileModel();
        uploadFileModel.filePath = file.getAbsolutePath();
        uploadFileModel.type = "log";
        uploadFileModel.length = file.length();
        // Task name is the biz name, a slash and the current milliseconds, e.g. demo/12345.
        uploadFileModel.task = mConfig.getBizName() + "/" + System.currentTimeMillis();
        reqUploadUrlModel.uid = AtomManager.getInstance().getAtomModel().getUid();
        // Must run before the request JSON is built, since the md5 value sent is the Base64 string
        // set here.
        generateMd5AndBase64(uploadFileModel, file);
        List<UploadFileModel> upload = new ArrayList<>();
        upload.add(uploadFileModel);

        reqUploadUrlModel.entityList = upload;
        HashMap<String, Object> parmaMap = new HashMap<>();
        // The model list is turned into a JSON array of type, length, md5 and task, then parsed
        // back into request entities placed under the resource key.
        List<ReqUploadUrlParamEntity> reqUploadUrlParamEntities = Jsons.parseJson2List(getUploadRequestJson(reqUploadUrlModel.entityList).toString(), ReqUploadUrlParamEntity.class);
        parmaMap.put("resource", reqUploadUrlParamEntities);

        BaseRequest baseRequest = new BaseRequest();
        // The token URL is combined with the atom model's map by UrlHelper.makeUrl before the
        // POST.
        baseRequest.reqUrl = UrlHelper.makeUrl(mConfig.getTokenUrl(), AtomManager.getInstance().getAtomModel().toNewMap());
        baseRequest.reqType = NewNetworkManager.REQ_TYPE.POST;
        baseRequest.buildType = NewNetworkManager.BUILD_TYPE.TEXT;
        baseRequest.reqBody = parmaMap;

        BaseResponse<UploadUrlResultEntity> baseResponse = new BaseResponse<>(UploadUrlResultEntity.class);
        NewNetworkManager.getInstance().postAsyncHttp(baseRequest, baseResponse, new NewNetworkManager.NetworkCallback<UploadUrlResultEntity>() {
            @Override
            public void onFailure(int errCode) {
                // A failed token request removes the zip and reports ERROR_TOKEN.
                delete(file);
                if (mLogUploadListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mLogUploadListener.onFailure(UploadErrorCode.ERROR_TOKEN, "Get Token Failed");
                        }
                    });
                }
            }

            @Override
            public void onSuccess(final UploadUrlResultEntity uploadUrlResultEntity) {
                // Only the first response entry is used. A null result, an empty response list, or
                // a null first entry or headers is handled like a token failure, with the same
                // code and cleanup.
                if (uploadUrlResultEntity == null || uploadUrlResultEntity.response == null || uploadUrlResultEntity.response.size() == 0 || uploadUrlResultEntity.response.get(0) == null || uploadUrlResultEntity.response.get(0).headers == null) {
                    delete(file);
                    if (mLogUploadListener != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mLogUploadListener.onFailure(UploadErrorCode.ERROR_TOKEN, "Get Token Failed");
                            }
                        });
                    }
                    return;
                }
                // The model is read back from the request object, the same one built above, and
                // given the returned upload target.
                final UploadFileModel uploadFileModel = reqUploadUrlModel.entityList.get(0);
                uploadFileModel.uploadUrlEntity = uploadUrlResultEntity.response.get(0);
                uploadFileModel.uploadState = 0;

                // The header map holds value lists. Only the first value of each is kept, and keys
                // whose list or first value is null are dropped, in the order of the copy.
                LinkedHashMap<String, List<String>> temp = new LinkedHashMap<>(uploadFileModel.uploadUrlEntity.headers);
                LinkedHashMap<String, String> finalHeader = new LinkedHashMap<>();
                for (String key : temp.keySet()) {
                    List<String> strings = temp.get(key);
                    if (strings != null && strings.get(0) != null) {
                        finalHeader.put(key, strings.get(0));
                    }
                }

                UploadRequest uploadRequest = new UploadRequest();
                uploadRequest.filePath = uploadFileModel.filePath;
                uploadRequest.reqUrl = uploadFileModel.uploadUrlEntity.url;
                uploadRequest.reqType = NewNetworkManager.REQ_TYPE.PUT;
                // The PUT's content type comes from the headers the server returned, and is null
                // when they have none.
                uploadRequest.contentType = finalHeader.get("Content-Type");

                // The zip is sent by PUT to the returned URL together with the flattened headers.
                NewNetworkManager.getInstance().putAsyncHttp(uploadRequest, finalHeader, new UploadProgressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(final long totalSize, final long currSize, boolean isFinish, int speed) {
                        if (mLogUploadListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLogUploadListener.onProgress(totalSize, currSize);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        delete(file);
                        if (mLogUploadListener != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLogUploadListener.onFailure(UploadErrorCode.ERROR_UPLOAD, "Upload Error");
                                }
                            });
                        }
                    }

                    @Override
                    public void onFinished() {
                        delete(file);
                        if (uploadFileModel != null && uploadFileModel.uploadUrlEntity != null) {
                            if (mLogUploadListener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogUploadListener.onSuccess(uploadFileModel.uploadUrlEntity.effect_url);
                                    }
                                });
                            }
                            TrackLogResult result = new TrackLogResult();
                            result.url = uploadFileModel.uploadUrlEntity.effect_url;
                        } else {
                            if (mLogUploadListener != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mLogUploadListener.onFailure(UploadErrorCode.ERROR_UPLOAD, "UploadFileModel is Empty");
                                    }
                                });
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Builds one JSON object per model. A model whose put throws is left out and the rest are
     * still added. A null or empty list gives null.
     */
    private JSONArray getUploadRequestJson(List<UploadFileModel> list) {
        if (list == null || list.size() <= 0) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (UploadFileModel model : list) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", model.type);
                jsonObject.put("length", model.length);
                // The md5 key carries the Base64 form of the digest, not realMd5.
                jsonObject.put("md5", model.base64);
                jsonObject.put("task", model.task);
                array.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    /**
     * Fills realMd5 and base64 from a single MD5 digest of the file, and leaves both fields
     * untouched when the digest is null. A Base64 error is printed and not passed on.
     */
    private void generateMd5AndBase64(UploadFileModel uploadFileModel, File file) {
        byte[] digest = IKLogMd5Utils.getMd5Digest(file);
        if (digest != null) {
            uploadFileModel.realMd5 = IKLogMd5Utils.encodeToString(digest);
            String base64md5 = "";
            try {
                base64md5 = Base64.encodeToString(digest, Base64.NO_WRAP);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            uploadFileModel.base64 = base64md5;
        }
    }
}
