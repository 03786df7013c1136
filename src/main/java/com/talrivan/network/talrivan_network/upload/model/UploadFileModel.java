/*
 * Mutable per-file upload record holding the local path, type, base64 content, real MD5, size,
 * operation, task number and upload state, plus the UploadUrlEntity fetched for it. toString
 * prints only the first six of these, labelling filePath as cacheFilePath and realMd5 as md5.
 */
package com.talrivan.network.talrivan_network.upload.model;

import java.io.Serializable;

public class UploadFileModel implements Serializable {
    private static final long serialVersionUID = 1L;

    //本地任务路径
    public String filePath;
    //文件类型
    public String type;
    //文件base64
    public String base64;
    //本地文件真实md5
    public String realMd5;
    //文件大小
    public long length;
    //操作类型
    public String opt = "";
    //任务号
    public String task;
    //上传状态
    public int uploadState = 0;

    public UploadUrlEntity uploadUrlEntity;

    @Override
    public String toString() {
        return "ReqUploadFileEntity{" +
                "cacheFilePath='" + filePath + '\'' +
                ", type='" + type + '\'' +
                ", base64='" + base64 + '\'' +
                ", md5='" + realMd5 + '\'' +
                ", length=" + length +
                ", opt=" + opt +
                '}';
    }
}
