/*
 * Assembles the startup configuration from AppIdMeta, ChannelInfo and the ik_version and ik_token
 * meta-data values, validates it and caches it once per process. The CV string is the CV prefix
 * plus the trimmed version plus "_Android". The token may carry an optional "token:" mark. Region
 * and language codes come from the channel data. As in AppIdMeta, obtainFrom uses double-checked
 * locking on a volatile static and gives each caller a new copy.
 */
package com.util.app_utils.atom.meta;

import android.content.Context;
import android.text.TextUtils;

import com.util.app_utils.atom.utils.MetaDataFetcher;
import com.util.app_utils.logger.YLog;

/**
 * Atom启动需要的所有数据, 解析输出到这个COPY对象，统一返回出去
 */
public class AtomMeta {

    /**
     * META data key 的 CV版本
     */
    private static final String META_KEY_CV_NUMBER = "ik_version";

    /**
     * META data key 的 AppToken
     */
    private static final String META_KEY_APP_TOKEN = "ik_token";

    /**
     * 可选AppToken前缀
     */
    private static final String OPTIONAL_TOKEN_PREFIX_MARK = "token:";

    /**
     * CV版本字段后缀
     */
    private static final String CV_POSTFIX = "_Android";

    /**
     * 默认cc
     */
    private static final String DEFAULT_CC = "GF10000";

    /**
     * 默认lc
     */
    private static final String DEFAULT_LC = "3000000000000000";

    /**
     * 防止并发问题
     */
    private static volatile AtomMeta sInstance = null;

    /**
     * 业务线创建的appToken
     */
    public final String appToken;

    /**
     * 业务线创建的appId
     */
    public final String appId;

    /**
     * 应用名称
     */
    public final String appName;

    /**
     * CV数值: cv前缀 + 版本号 + "_Android"
     */
    public final String cv;

    /**
     * 区域编码
     */
    public final String cc;

    /**
     * 语言编码
     */
    public final String lc;

    /**
     * Null cc and lc fall back to the defaults rather than to empty strings; every other null
     * argument becomes empty.
     */
    AtomMeta(String appId, String cv, String cc, String lc, String appToken, String appName){
        this.appId = appId == null ? "" : appId;
        this.cv = cv == null ? "" : cv;
        this.cc = cc == null ? DEFAULT_CC : cc;
        this.lc = lc == null ? DEFAULT_LC : lc;
        this.appToken = appToken == null ? "" : appToken;
        this.appName = appName == null ? "" : appName;
    }

    /**
     * 从Application中获取Application相关的Meta数据
     * @param context Application
     */
    public static AtomMeta obtainFrom(Context context) {
        if(sInstance == null){
            // This locks AppIdMeta.class, the same monitor AppIdMeta.obtainFrom takes. Java
            // monitors are reentrant, so the nested call made while building this instance does
            // not block the same thread.
            synchronized (AppIdMeta.class){
                if(sInstance == null){
                    sInstance = obtainAtomMeta(context);
                }
            }
        }

        //返回一个复制对象, 防御性编程. 避免了浅层拷贝的副作用.
        return new AtomMeta(sInstance.appId, sInstance.cv, sInstance.cc, sInstance.lc, sInstance.appToken, sInstance.appName);
    }

    public static AtomMeta obtainAtomMeta(Context context){
        //解析基于Base64的appId
        AppIdMeta appMeta = AppIdMeta.obtainFrom(context);
        ChannelInfo channelInfo = ChannelInfo.obtainFrom(context);

        //实际的cv数值项
        String cv = MetaDataFetcher.getString(context, META_KEY_CV_NUMBER);
        String appToken = parseAppToken(MetaDataFetcher.getString(context, META_KEY_APP_TOKEN));

        if(cv == null){
            cv = "";
        }
        else{
            cv = cv.trim();
        }

        checkCvNumber(cv);
        checkAppToken(appToken);

        // For example, CV prefix "xy12" and ik_version "3.1.0" give cv "xy123.1.0_Android".
        // appName is the event-id prefix after any resource override.
        AtomMeta aMeta = new AtomMeta(appMeta.appId, appMeta.cvPrefix + cv + CV_POSTFIX, channelInfo.cc, channelInfo.lc, appToken, appMeta.eidPrefix);
        return aMeta;
    }

    /**
     * 对于 ik_token 的值, 可选填写前缀表明 token, 也可以直接写
     */
    private static String parseAppToken(String rawToken){
        // A missing or empty token returns "", which checkAppToken then rejects.
        if(TextUtils.isEmpty(rawToken)){
            return "";
        }

        // For example, "token: abc " drops the six-character mark and is trimmed to "abc".
        // "token:" alone becomes "" and is rejected afterwards.
        if(rawToken.startsWith(OPTIONAL_TOKEN_PREFIX_MARK)){
            String appToken = rawToken.substring(OPTIONAL_TOKEN_PREFIX_MARK.length());
            YLog.i("AtomMeta", String.format("ik_token parse: %s --> %s", rawToken, appToken));
            return appToken.trim();
        }

        return rawToken.trim();
    }

    /**
     * 对cv数值的检查, 为空时抛出异常
     */
    private static void checkCvNumber(String cvNumber){
        // The version is trimmed before this check, so a value of only whitespace also fails.
        if(TextUtils.isEmpty(cvNumber)){
            throw  new IllegalArgumentException("CV版号不能设置为空: 请参照FAQ文档排查 https://docs.example/android/atom/FAQ.md ");
        }
    }

    /**
     * 检查appToken的设置, 为空时抛出异常
     */
    private static void checkAppToken(String appToken){
        if(TextUtils.isEmpty(appToken)){
            throw  new IllegalArgumentException("appToken不能设置为空: 请参照FAQ文档排查 https://docs.example/android/atom/FAQ.md ");
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AtomMeta{");
        sb.append("appToken='").append(appToken).append('\'');
        sb.append(", appId='").append(appId).append('\'');
        sb.append(", appName='").append(appName).append('\'');
        sb.append(", cv='").append(cv).append('\'');
        sb.append(", cc='").append(cc).append('\'');
        sb.append(", lc='").append(lc).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
