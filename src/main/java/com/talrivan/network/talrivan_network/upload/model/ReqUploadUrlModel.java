/*
 * Request body model for fetching upload URLs, carrying a uid and a list of UploadFileModel
 * entries.
 */
package com.talrivan.network.talrivan_network.upload.model;

import java.io.Serializable;
import java.util.List;

/***
 * jsonBody中的实体对象,获取上传url的请求参数model
 */
public class ReqUploadUrlModel implements Serializable{
    public String uid;
    public List<UploadFileModel> entityList;
}
