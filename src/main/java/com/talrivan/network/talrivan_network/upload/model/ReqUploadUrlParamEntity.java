/*
 * Query parameters sent when fetching an upload URL: task, type, md5, opt and length.
 */
package com.talrivan.network.talrivan_network.upload.model;

import java.io.Serializable;

/***
 * 获取上传url的query参数
 */
public class ReqUploadUrlParamEntity implements Serializable {
    public String task;
    public String type;
    public String md5;
    public String opt;
    public long length;
}
