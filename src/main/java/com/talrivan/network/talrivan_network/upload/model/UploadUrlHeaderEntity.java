package com.talrivan.network.talrivan_network.upload.model;

import java.util.LinkedHashMap;
import java.util.List;

/***
 * 上传到对象存储的Header参数model
 */
public class UploadUrlHeaderEntity extends LinkedHashMap<String,List<String>> {

}
