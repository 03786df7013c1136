package com.wellara.inke_log_uploader.manager;

import android.content.Context;

/**
 * 配置接口，请务必使用该接口实现配置
 */
public interface LogUploadConfig {

    /**
     * @deprecated 获取用户id
     */
    @Deprecated
    public String getUid();

    /**
     * 获取业务对应的token的url
     */
    public String getTokenUrl();

    /**
     * 获取更新fetch task结果的url
     */
    public String getResultUpdateUrl();

    /**
     * 获取查询上传task状态的url
     */
    public String getStatusQueryUrl();

    /**
     * 获取业务名称
     * 判断对应业务下的开关，是否可以上传日志
     */
    public String getBizName();


    /**
     * 获取上下文对象
     */
    public Context getContext();


}
