/*
 * Reply to an upload-URL request: a list of UploadUrlEntity targets plus dm_error and error_msg.
 */
package com.talrivan.network.talrivan_network.upload.model;

import java.io.Serializable;
import java.util.ArrayList;

/***
 * 获取上传url返回的数据结构
 */
public class UploadUrlResultEntity implements Serializable {
    private static final long serialVersionUID = -1L;
    public ArrayList<UploadUrlEntity> response = new ArrayList<>();
    public int dm_error;
    public String error_msg;

    //判断是否返回成功
    public boolean isSuccess() {
        // An int field defaults to 0, so a reply whose dm_error was never set also counts as
        // success.
        return dm_error == 0;
    }
}
