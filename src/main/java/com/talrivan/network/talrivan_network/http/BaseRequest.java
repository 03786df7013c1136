/*
 * Describes one HTTP call, which NewNetworkManager turns into an OkHttp request.
 */
package com.talrivan.network.talrivan_network.http;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest implements Serializable {
    public String reqUrl;

    public NewNetworkManager.REQ_TYPE reqType;

    // POST请求时生效
    public NewNetworkManager.BUILD_TYPE buildType;

    //header
    public Map<String, String> headers;

    // POST请求时生效
    public HashMap<String, Object> reqBody;

    /**
     * For BYTE posts this holds at most one entry, and its value is the byte[] body.
     */
    public HashMap<String, Object> extInfo;

    public boolean needParse = true;
}
