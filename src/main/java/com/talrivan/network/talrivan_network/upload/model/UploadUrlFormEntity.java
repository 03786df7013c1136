/*
 * Form fields for an object-storage upload, kept in a HashMap that starts empty.
 */
package com.talrivan.network.talrivan_network.upload.model;

import java.io.Serializable;
import java.util.HashMap;

/***
 * 上传到对象存储的表单参数model
 */
public class UploadUrlFormEntity implements Serializable {
    public HashMap<String, String> map = new HashMap<>();
}
