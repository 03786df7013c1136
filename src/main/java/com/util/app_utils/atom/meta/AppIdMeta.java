/*
 * Reads the ik_appid meta-data value, decodes it with URL-safe Base64 and splits the text on ':'
 * into an event-id prefix and a CV prefix. A non-null string resource can replace the event-id
 * prefix. The result is parsed once per process under double-checked locking and cached in a
 * volatile static, and each obtainFrom call returns a new copy of it. Validation runs before
 * caching, so an empty or non-ASCII value throws IllegalArgumentException and leaves nothing
 * cached; the next call then parses again.
 */
package com.util.app_utils.atom.meta;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.util.app_utils.atom.utils.MetaDataFetcher;
import com.util.app_utils.atom.utils.ResourceFetcher;
import com.util.app_utils.logger.YLog;

import java.io.Serializable;

/**
 * AppId的Meta数据
 */

public class AppIdMeta implements Serializable {

    /**
     * 存入MetaData的基于Base64的 ik_appid
     */
    private static final String META_KEY_IK_APP_ID = "ik_appid";

    /**
     * 存入Resource中res的 ik_eid_prefix
     */
    private static final String RES_KEY_IK_EID_PREFIX = "ik_eid_prefix";

    /**
     * 处于自然逻辑数组的 cv字段前缀部分
     */
    private static final int INDEX_CV_PREFIX = 1;

    /**
     * 处于自然逻辑数组的 应用名称
     */
    private static final int INDEX_APP_NAME =  0;

    /**
     * 防止并发问题
     */
    private static volatile AppIdMeta sInstance = null;

    /**
     * ik_appId base64解析出的埋点前缀
     */
    public final String eidPrefix;

    /**
     * ik_appId base64解析出的CV前缀
     */
    public final String cvPrefix;

    /**
     * ik_appid 业务线定义的appId
     */
    public final String appId;

    /**
     * 应用名称
     */
    public final String appName;

    /**
     * Null arguments become empty strings, so all four fields are non-null.
     */
    AppIdMeta(String eidPrefix, String cvPrefix, String appId){
        this.eidPrefix = eidPrefix == null ? "" : eidPrefix;
        this.cvPrefix = cvPrefix == null ? "" : cvPrefix;
        this.appId = appId == null ? "" : appId;

        //appName就取eidPrefix的值
        this.appName = this.eidPrefix;
    }

    /**
     * 从Application中获取ApplicationId相关的Meta数据
     * @param context Application
     */
    public static AppIdMeta obtainFrom(Context context) {

        // The Context is used only until a parse succeeds; later calls ignore it and copy the
        // cached result.
        if(sInstance == null){
            synchronized (AppIdMeta.class){
                // The second check inside the lock stops two threads that both saw null from
                // parsing twice, and volatile makes the assigned instance visible to other
                // threads.
                if(sInstance == null){
                    sInstance = obtainAppIdMeta(context);
                }
            }
        }

        //返回一个复制对象, 防御性编程. 避免了浅层拷贝的副作用
        return new AppIdMeta(sInstance.eidPrefix, sInstance.cvPrefix, sInstance.appId);
    }

    /**
     * 解析 ik_appId的值
     * @param context context
     * @return AppIdMeta
     */
    private static  AppIdMeta  obtainAppIdMeta(Context context){
        // A missing value becomes an empty string, which decodes to empty text and then fails the
        // appId check.
        String appId = MetaDataFetcher.getString(context, META_KEY_IK_APP_ID);
        if(appId == null){
            appId = "";
        }
        else{
            appId = appId.trim();
        }

        // Android's Base64.decode throws IllegalArgumentException for malformed input; the decoded
        // bytes become text in the platform default charset.
        String decodeAppId = new String(Base64.decode(appId, Base64.URL_SAFE));

        String cvPrefix = "";
        String eidPrefix = "";
        if(!TextUtils.isEmpty(decodeAppId)){
            // For example, "abc:xy12" gives eidPrefix "abc" and cvPrefix "xy12", and any further
            // parts are ignored. With fewer than two parts both prefixes stay empty, and the check
            // then throws on the empty CV prefix.
            String parts[] = decodeAppId.split(":");
            if(parts.length >= 2){
                eidPrefix = parts[INDEX_APP_NAME].trim();
                cvPrefix = parts[INDEX_CV_PREFIX].trim();
            }
        }

        //当使用自定义的 埋点前缀时
        String eidPrefixCustomer = ResourceFetcher.getString(context, RES_KEY_IK_EID_PREFIX);
        // Any non-null resource value wins, even an empty one. It is applied before validation, so
        // a custom prefix is also checked for ASCII.
        if (eidPrefixCustomer != null) {
            eidPrefix = eidPrefixCustomer;
            YLog.i("AtomManager", String.format("正在使用自定义埋点前缀覆盖从appid中解析出的埋点前缀, eidPrefix=%s", eidPrefix));
        }

        AppIdMeta ikAppMeta = new AppIdMeta(eidPrefix, cvPrefix, appId);
        // This throws before anything is cached, so a bad configuration fails on every call rather
        // than once.
        checkAppIdMeta(ikAppMeta);

        return ikAppMeta;
    }

    /**
     * 检查 ik_appId的解析
     */
    private static void checkAppIdMeta(AppIdMeta ikAppId){
        if(TextUtils.isEmpty(ikAppId.appId)){
            throw  new IllegalArgumentException("ik_appid内容不能设置为空: 请参照FAQ文档排查 https://docs.example/android/atom/FAQ.md");
        }

        if(TextUtils.isEmpty(ikAppId.cvPrefix)){
            throw  new IllegalArgumentException(String.format("ik_appid内容错误: cv前缀反解内容为空(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/atom/FAQ.md", ikAppId.appId));
        }

        // Every character of the CV prefix must be ASCII. The appName and eidPrefix checks below
        // run only when those values are non-empty, so an empty event-id prefix is accepted.
        int cvLen = ikAppId.cvPrefix.length();
        for(int i = cvLen - 1; i >= 0; i--){
            if(isNotAscii(ikAppId.cvPrefix.charAt(i))){
                throw  new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的cv前缀含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/atom/FAQ.md", ikAppId.appId));
            }
        }

        if(!TextUtils.isEmpty(ikAppId.appName)){
            int len = ikAppId.appName.length();
            for(int i = len - 1; i >= 0; i--){
                if(isNotAscii(ikAppId.appName.charAt(i))){
                    throw  new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/atom/FAQ.md", ikAppId.appId));
                }
            }
        }

        if(!TextUtils.isEmpty(ikAppId.eidPrefix)){
            int len = ikAppId.eidPrefix.length();
            for(int i = len - 1; i >= 0; i--){
                if(isNotAscii(ikAppId.eidPrefix.charAt(i))){
                    throw  new IllegalArgumentException(String.format("ik_appid内容错误: 反解内容出的eidPrefix含有非Ascii字符(当前ik_appid为: %s), 请参照FAQ文档排查 https://docs.example/android/atom/FAQ.md", ikAppId.appId));
                }
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppIdMeta{");
        sb.append("appName='").append(appName).append('\'');
        sb.append(", eidPrefix='").append(eidPrefix).append('\'');
        sb.append(", cvPrefix='").append(cvPrefix).append('\'');
        sb.append(", appId='").append(appId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * 用于判断一个字符是否为非Ascii字符
     */
    private static boolean isNotAscii(int ch) {
        // Masking off the low 7 bits leaves a non-zero value only for code units above 127. For
        // example, 'é' (0xE9) & ~0x7F = 0x80, so it is rejected.
        return (ch & ~0x7f) != 0;
    }
}
