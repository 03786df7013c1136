package com.talrivan.network.talrivan_network.http;

/**
 * 这里是关于网络超时及刷新时间的配置
 */
public class Configs {
    //超时时间
    public static final int DEFAULT_MILLISECONDS = 60000;

    //刷新时间
    public static final int REFRESH_TIME = 20;
}
