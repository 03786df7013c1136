/*
 * Describes one upload target, as listed in UploadUrlResultEntity.response: the HTTP method, URL,
 * headers, form fields, effect_url and md5, plus the local file path it belongs to. Its string
 * fields start empty rather than null, and toString leaves out headers and formModel.
 */
package com.talrivan.network.talrivan_network.upload.model;

import java.io.Serializable;

public class UploadUrlEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /***
     * 记录当前上传的文件本地地址
     */
    public String fileLocalPath;
    public String method = "";
    public String url = "";
    public UploadUrlHeaderEntity headers;
    public UploadUrlFormEntity formModel;
    public String effect_url = "";
    public String md5;

    @Override
    public String toString() {
        return "UploadUrlEntity{" +
                "fileLocalPath='" + fileLocalPath + '\'' +
                ", method='" + method + '\'' +
                ", url='" + url + '\'' +
                ", effect_url='" + effect_url + '\'' +
                ", md5='" + md5 + '\'' +
                '}';
    }
}
