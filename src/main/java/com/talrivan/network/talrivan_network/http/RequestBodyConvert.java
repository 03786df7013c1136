/*
 * Static encoders that turn request data into OkHttp bodies for the POST build types.
 */
package com.talrivan.network.talrivan_network.http;

import com.util.app_utils.logger.YLog;
import com.util.app_utils.utils.Jsons;

import java.util.Iterator;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBodyConvert {
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType TEXT_ONLY = MediaType.parse("text/plain");

    /**
     * Each top-level property of the request, as serialized by Jsons, becomes a form field holding
     * its string value, with nested objects given as JSON text. Each reqBody entry is then added
     * again as its own field. A null value in reqBody throws a NullPointerException.
     */
    public static RequestBody convertForForm(BaseRequest request) {
        FormBody.Builder builder = new FormBody.Builder();

        String json = Jsons.toJson(request);
        YLog.d(json);
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                builder.add(key, jsonObject.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //加入后续新增参数
        if (request.reqBody != null) {
            for (String key : request.reqBody.keySet()) {
                builder.add(key, request.reqBody.get(key).toString());
            }
        }
        return builder.build();
    }

    /**
     * Zero entries give an empty body, and two or more throw. The value must be a byte[], and it
     * is sent with the TEXT media type.
     */
    public static RequestBody convertForByte(Map<String, Object> byteParam) {
        byte[] bytes = new byte[0];
        Iterator<String> iterator = byteParam.keySet().iterator();
        if (byteParam.size() > 1) {
            throw new IllegalArgumentException("byteParam只能存在唯一一个byte[]参数");
        }
        while (iterator.hasNext()) {
            String key = iterator.next();
            bytes = (byte[]) byteParam.get(key);
        }
        return RequestBody.create(TEXT, bytes);
    }

    /**
     * A null or empty reqBody gives an empty body.
     */
    public static RequestBody convertForJSON(BaseRequest request) {
        String json = "";
        if (request.reqBody != null && request.reqBody.size() > 0) {
            json = Jsons.toJson(request.reqBody);
        }

        return RequestBody.create(JSON, json);
    }

    /**
     * Works like convertForJSON but sends text/plain. The map must not be null.
     */
    public static RequestBody mapForBody(Map<String, Object> param) {
        String json = "";
        if (param.size() > 0) {
            json = Jsons.toJson(param);
        }

        return RequestBody.create(TEXT, json);
    }
}
