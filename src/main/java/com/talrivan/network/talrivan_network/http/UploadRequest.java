/*
 * Adds a local file path and content type to a request.
 */
package com.talrivan.network.talrivan_network.http;

public class UploadRequest extends BaseRequest{
    /**
     * 文件路径
     */
    public String filePath;

    /**
     * 上传文件的contentType
     */
    public String contentType;

}
