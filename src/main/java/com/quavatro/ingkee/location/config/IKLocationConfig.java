/*
 * Holds per-request location settings: positioning mode, staleness window and network timeout in
 * milliseconds, and switches for addresses, active Wi-Fi scanning and mock locations. Each field
 * starts from a shared default constant.
 */
package com.quavatro.ingkee.location.config;

public class IKLocationConfig {
    public static final int BATTERY_SAVING = 1; // 省电模式
    public static final int DEFAULT_EFFECTIVE_TIME = 30 * 1000; // 定位过期时间
    public static final int DEFAULT_HTTP_TIMEOUT = 8 * 1000; // 网络请求超时时间
    public static final int DEVICE_SENSOR = 2; // 仅设备
    public static final int HIGH_ACCURACY = 3; // 高精度模式

    public int effectiveTime = DEFAULT_EFFECTIVE_TIME; // 定位过期时间，30s
    public int locationMode = BATTERY_SAVING; // 定位模式
    public boolean needAddress = true; // 是否需要地址
    public boolean wifiActiveScan = true; // wifi定位时是否可触发wifi主动搜索
    public boolean mockEnable = false; // 是否模拟定位
    public int httpTimeOut = DEFAULT_HTTP_TIMEOUT; // 网络超时
}
