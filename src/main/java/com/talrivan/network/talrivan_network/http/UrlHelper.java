/*
 * Builds request URLs by appending query parameters whose values are UTF-8 percent-encoded.
 * makeUrl works on the raw string and picks separators itself, while makeUrlSafely parses with
 * OkHttp's HttpUrl, lets its builder place separators, and returns null instead of throwing.
 */
package com.talrivan.network.talrivan_network.http;

import android.net.Uri;
import android.text.TextUtils;

import com.util.app_utils.logger.YLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.HttpUrl;

public class UrlHelper {

    private UrlHelper() {}

    /**
     * 拼接网络请求的最终URL，并编码参数至UTF-8字符集
     *
     * @param url {@link String} 原始的URL，允许包含已经存在的参数
     * @param args 需要附加至URL后的query参数，如果参数名存在已有参数，则会导致多值存在的问题
     * @return {@link String} 拼接后的URL，对于参数编码为UTF-8
     */
    @Deprecated
    @SafeVarargs
    public static String makeUrl(String url, Map<String, String> ...args) {
        if (TextUtils.isEmpty(url)) {
            throw new IllegalAccessError("URL为空");
        }

        StringBuilder builder = new StringBuilder();
        {
            final int paramsCount = Uri.parse(url).getQueryParameterNames().size();
            if (paramsCount != 0) {
                builder.append(url).append("&");
            } else if (url.charAt(url.length() - 1) != '?') {
                builder.append(url).append("?");
            } else {
                builder.append(url);
            }
        }

        // 拼接path的query Params
        if (null != args) {
            for (Map<String, String> map : args) {
                if (null != map && map.size() > 0) {
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();

                        if (value != null && key != null) {
                            try {
                                // An '&' goes in only between pairs, because the builder already
                                // ends with '?' or '&' before the first one.
                                char last = builder.charAt(builder.length() - 1);
                                if (last != '?' && last != '&') {
                                    builder.append("&");
                                }

                                // Only the value is encoded; the key goes in verbatim, and a space
                                // in a value becomes '+'.
                                builder.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                YLog.e(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
                            }
                        }
                    }
                }
            }
        }

        return builder.toString();
    }

    public static String makeUrlSafely(String url, Map<String,String > params){
        if(TextUtils.isEmpty(url)){
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse gives null for anything that is not an http or https URL, so such input
        // returns null.
        if(httpUrl == null){
            return null;
        }
        if(params.isEmpty()){
            return url;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        for(String key: params.keySet()){
            if(TextUtils.isEmpty(key)){
                continue;
            }
            String value = params.get(key);
            try {
                // The value is percent-encoded here and added as already encoded, so the builder
                // does not encode it again; a null value becomes empty, giving "key=".
                builder.addEncodedQueryParameter(key,
                        URLEncoder.encode(value == null ? "" : value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                YLog.e(String.format("Query参数某字段存在无法编码的问题, 已丢弃该参数: key=%s, value=%s, exception=%s", key, value, e.getCause()));
            }
        }

        return  builder.toString();

    }

}
