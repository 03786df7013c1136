/*
 * Wraps the AMap location SDK behind a single shared instance that init must configure before any
 * request or permission check succeeds. A one-shot request queues its listener under a key and
 * starts at most one SDK request at a time; the SDK result is posted to the main thread, every
 * queued listener is answered and cleared, and a successful fix is cached. A request is answered
 * straight from that cache while it is younger than the configured effective time.
 * getLastKnownLocation instead creates a throwaway SDK client, reads its last known fix into the
 * same cache and destroys the client before returning.
 */
package com.quavatro.ingkee.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.quavatro.ingkee.location.config.IKLocationConfig;
import com.quavatro.ingkee.location.listener.IKLocationUpdateListener;
import com.quavatro.ingkee.location.log.LocationLogDelegate;
import com.quavatro.ingkee.location.model.IKLocation;
import com.quavatro.ingkee.location.permission.LocationPermissionUtil;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @desc 定位入口
 */
public class LocationManagerProxy {
    /**
     * Created eagerly; all location state lives in this one instance.
     */
    private static final LocationManagerProxy sInstance = new LocationManagerProxy();
    private Context mAppContext;//全局变量：应用上下文Context
    /**
     * Null until init, which substitutes a default config for a null argument so the request paths
     * can read effectiveTime and locationMode.
     */
    private IKLocationConfig mIKLocationConfig;//全局变量：定位配置参数
    private LocationLogDelegate mLocationLogDelegate;//全局变量：定位日志记录

    /**
     * Written by a successful one-shot callback and by getLastKnownLocation, which also sets it to
     * null on a null result or an exception.
     */
    private IKLocation mLastKnownLocation;//上次定位成功的经纬度
    /**
     * Returned when location is disabled, before init, or when nothing is known; its field values
     * are whatever IKLocation's constructor sets.
     */
    private IKLocation mDefaultLocation = new IKLocation();//默认经纬度，当获取不到时使用
    private boolean isLocationEnable = true;//是否允许定位，为true时才允许定位

    private OnceLocationClientWrapper mOnceLocationClientWrapper;//高德定位单次请求包装器
    /**
     * Listeners waiting for the running one-shot request, keyed by listenerKey; a second request
     * with the same key replaces the earlier listener.
     */
    private ConcurrentHashMap<String, IKLocationUpdateListener> mOnceLocationListeners = new ConcurrentHashMap<>();

    /**
     * Exists only during a getLastKnownLocation call, which creates it and destroys and nulls it
     * in its finally block.
     */
    private AMapLocationClient mAMapLastKnownLocationClient;
    /**
     * SDK callbacks are posted here, so listeners and cache updates run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance() {
        return sInstance;
    }

    /**
     * 初始化定位服务
     *
     * @param applicationContext      Application环境下的全局上下文
     * @param ikLocationConfig        定位配置类
     * @param locationLogDelegate 定位日志记录代理类
     */
    public void init(Context applicationContext,
                     IKLocationConfig ikLocationConfig,
                     LocationLogDelegate locationLogDelegate) {
        // The application context is kept rather than the passed one, so the singleton does not
        // hold a short-lived context; a null argument throws here.
        this.mAppContext = applicationContext.getApplicationContext();
        this.mIKLocationConfig = ikLocationConfig;
        if (this.mIKLocationConfig == null) {
            this.mIKLocationConfig = new IKLocationConfig();
        }
        this.mLocationLogDelegate = locationLogDelegate;
    }

    /**
     * 设置是否允许定位
     *
     * @param locationEnable true:允许定位 false:禁止定位
     */
    public void setLocationEnable(boolean locationEnable) {
        // Read at the start of each request; turning it off neither stops a request in flight nor
        // clears queued listeners.
        isLocationEnable = locationEnable;
    }

    /**
     * 定位服务是否可用
     *
     * @return 定位服务是否可用 false:上次定位的经纬度均为200 true:可以定位
     */
    public boolean isLocationServiceAvailable() {
        // Per its contract, both coordinates equal to "200" mark the service unavailable; any
        // other pair counts as available. Without a cached location the default one is checked.
        IKLocation lastKnownLocation = mLastKnownLocation != null ? mLastKnownLocation : mDefaultLocation;
        if (TextUtils.equals(lastKnownLocation.latitude, "200") &&
                TextUtils.equals(lastKnownLocation.longitude, "200")) {
            locationLog("isLocationServiceAvailable false");
            return false;
        }
        locationLog("isLocationServiceAvailable true");
        return true;
    }

    /**
     * 是否许可了严格的定位权限
     *
     * @return true:有严格定位权限 false:没有严格的定位权限
     */
    public boolean hasStrictLocationPermission() {
        // Before init there is no context to check with, so permission is reported as absent.
        if (mAppContext == null) {
            locationLog("IKLocation has not been init!");
            return false;
        }
        return LocationPermissionUtil.hasStrictLocationPermission(mAppContext);
    }

    /**
     * 是否许可了松散的定位权限
     *
     * @return true:有松散定位权限 false:没有松散定位权限
     */
    public boolean hasLooseLocationPermission() {
        if (mAppContext == null) {
            locationLog("IKLocation has not been init!");
            return false;
        }
        return LocationPermissionUtil.hasLooseLocationPermission(mAppContext);
    }

    /**
     * 定位请求（单次）
     *
     * @param listenerKey 唯一标识
     * @param listener    定位更新完成后的回调事件
     */
    public synchronized void requestOnceLocationUpdates(String listenerKey,
                                                        IKLocationUpdateListener listener) {
        locationLog(listenerKey + " requestOnceLocationUpdates");
        //用户是否允许定位
        if (!isLocationEnable) {
            // Code 503 is delivered synchronously and the listener is never queued.
            if (listener != null) {
                listener.onLocationUpdateFailed(503, "user denied!");
            }
            return;
        }
        //是否初始化
        if (mAppContext == null || mIKLocationConfig == null) {
            locationLog("IKLocation has not been init!");
            // Code 502 marks a call made before init.
            if (listener != null) {
                listener.onLocationUpdateFailed(502, "IKLocation has not been init!");
            }
            return;
        }
        //存在缓存定位，判断是否在有效期（重新定位无效期时间是否大于当前定位请求的时间）内
        if (mLastKnownLocation != null) {
            long currentTime = System.currentTimeMillis();
            long lastUpdateTime = mLastKnownLocation.locationTime;
            // Example: effectiveTime 60000, cached fix at time 1000, request at 50000: 49000 <
            // 60000, so the cache answers with no SDK call. With a null listener this check is
            // skipped and a fresh request is started anyway.
            if (listener != null && currentTime - lastUpdateTime < mIKLocationConfig.effectiveTime) {
                listener.onLocationUpdateSuccess(mLastKnownLocation);
                return;
            }
        }
        //缓存IKLocationUpdateListener,在定位返回时回调
        if (listener != null) {
            // A null listener is not queued but still falls through to start a request, which
            // refreshes the cache.
            mOnceLocationListeners.put(listenerKey, listener);
        }
        //如果当前请求正在定位则直接return,若未进行定位请求，则创建包装器类进行开始定位
        if (mOnceLocationClientWrapper != null && mOnceLocationClientWrapper.isLocating()) {
            // The listener queued above is answered when the running request finishes.
            return;
        }
        try {
            if (mOnceLocationClientWrapper == null) {
                mOnceLocationClientWrapper = new OnceLocationClientWrapper();
            }
            // Options are rebuilt from the current config on every start.
            mOnceLocationClientWrapper.initConfig(mAppContext, mIKLocationConfig);
            mOnceLocationClientWrapper.startLocation();
        } catch (Throwable e) {
            // Every queued listener is failed and cleared, including those from earlier calls. The
            // wrapper ends its half-started request, so the next call starts a new one.
            if (mOnceLocationClientWrapper != null) {
                mOnceLocationClientWrapper.endLocation();
            }
            notifyAllOnceListenersFailed(501, "高德定位SDK接口异常");
        }
    }

    /**
     * Does nothing when no delegate was given or before init.
     */
    private void locationLog(String locationLog) {
        if (mLocationLogDelegate != null) {
            mLocationLogDelegate.locationLog(locationLog);
        }
    }

    /**
     * 取消单次定位监听
     *
     * @param listenerKey 唯一标识
     */
    public void cancelOnceLocationUpdates(String listenerKey) {
        // Only unqueues the listener; a running SDK request continues and can still update the
        // cache.
        if (mAppContext == null || mIKLocationConfig == null) {
            locationLog("IKLocation has not been init!");
            return;
        }
        // Removing an unknown key has no effect.
        mOnceLocationListeners.remove(listenerKey);
    }

    /**
     * 通知所有的监听者定位成功
     */
    private synchronized void notifyAllOnceListenersSuccess(IKLocation successLocation) {
        // Shares this instance's monitor with requestOnceLocationUpdates, so no listener is queued
        // mid-notification; cancel is unsynchronized, so a key can vanish during the loop.
        Set<String> listenerKeySet = mOnceLocationListeners.keySet();
        for (String listenerKey : listenerKeySet) {
            IKLocationUpdateListener listener = mOnceLocationListeners.get(listenerKey);
            // A key removed by cancelOnceLocationUpdates after the key set was read yields null
            // here and is skipped.
            if (listener == null) {
                continue;
            }
            listener.onLocationUpdateSuccess(successLocation);
            locationLog("notify " + listenerKey + " location success");
        }
        // Cleared after the loop, so each listener is called at most once per request.
        mOnceLocationListeners.clear();
    }

    private synchronized void notifyAllOnceListenersFailed(int errorCode, String errorString) {
        Set<String> listenerKeySet = mOnceLocationListeners.keySet();
        for (String listenerKey : listenerKeySet) {
            IKLocationUpdateListener listener = mOnceLocationListeners.get(listenerKey);
            if (listener == null) {
                continue;
            }
            listener.onLocationUpdateFailed(errorCode, errorString);
            locationLog("notify " + listenerKey + " location failed");
        }
        mOnceLocationListeners.clear();
    }

    /**
     * 获取上次已知位置
     *
     * @return IKLocation
     */
    public synchronized IKLocation getLastKnownLocation() {
        // Disabled location yields the default, never the cache.
        if (!isLocationEnable) {
            locationLog("user denied!");
            return mDefaultLocation;
        }
        if (mAppContext == null || mIKLocationConfig == null) {
            locationLog("IKLocation has not been init!");
            return mDefaultLocation;
        }

        // 没有写权限时只返回缓存的位置
        if (!LocationPermissionUtil.hasWritePermission(mAppContext)) {
            return mLastKnownLocation != null ? mLastKnownLocation : mDefaultLocation;
        }

        // A fresh client is made per call; the finally block below destroys it.
        if (mAMapLastKnownLocationClient == null) {
            mAMapLastKnownLocationClient = new AMapLocationClient(mAppContext);
        }
        try {
            //获取上次已知位置
            AMapLocation aMapLocation = mAMapLastKnownLocationClient.getLastKnownLocation();
            locationLog("IKLocation Start GetLastKnownLocation!");
            // Replaces the cache even with null; its locationTime comes from the SDK fix, so a
            // later one-shot request may treat it as fresh or stale.
            mLastKnownLocation = aMapLocation2IKLocation(aMapLocation);
            return mLastKnownLocation == null ? mDefaultLocation : mLastKnownLocation;
        } catch (Throwable x) {
            mLastKnownLocation = null;
            return mDefaultLocation;
        } finally {
            // The nested try keeps a failing onDestroy from escaping; nulling the field makes the
            // next call build a new client.
            if (mAMapLastKnownLocationClient != null) {
                try {
                    mAMapLastKnownLocationClient.onDestroy();
                    locationLog("IKLocation End GetLastKnownLocation!");
                } catch (Throwable y) {
                    locationLog("GetLastKnownLocation Encountered A Problem : " + Log.getStackTraceString(y));
                } finally {
                    mAMapLastKnownLocationClient = null;
                }
            }
        }
    }

    /**
     * 高德定位Location 转 IKLocation
     *
     * @return IKLocation
     */
    private IKLocation aMapLocation2IKLocation(AMapLocation amapLocation) {
        // Returns null for a null input; callers map null to mDefaultLocation.
        IKLocation ikLocation = null;
        if (amapLocation != null) {
            ikLocation = new IKLocation();
            // This time drives the effectiveTime check in requestOnceLocationUpdates.
            ikLocation.locationTime = amapLocation.getTime();
            boolean hasAddress = !TextUtils.isEmpty(amapLocation.getProvince()) && !TextUtils.isEmpty(amapLocation.getCity());
            ikLocation.latitude = String.valueOf(amapLocation.getLatitude());
            ikLocation.longitude = String.valueOf(amapLocation.getLongitude());
            // Combines the device locale's country with the fix's province and city: locale
            // country "CN", province "P", city "C" gives "CN,P,C". Empty unless both province and
            // city are non-empty; the SDK's own country goes to originCountry.
            ikLocation.country = hasAddress ? mAppContext.getResources().getConfiguration().locale.getCountry()
                    + ',' + amapLocation.getProvince() + ',' + amapLocation.getCity() : "";
            ikLocation.province = null2Empty(amapLocation.getProvince());
            ikLocation.city = null2Empty(amapLocation.getCity());
            ikLocation.cityCode = null2Empty(amapLocation.getCityCode());
            ikLocation.adCode = null2Empty(amapLocation.getAdCode());
            ikLocation.originCountry = null2Empty(amapLocation.getCountry());
            ikLocation.district = null2Empty(amapLocation.getDistrict());
        }
        return ikLocation;
    }

    private String null2Empty(String str) {
        return str == null ? "" : str;
    }

    /**
     * 高德单次定位请求包装类
     * 1. 每次请求定位时重新生成 AMapLocationClient 实例
     * 2. 每次定位完成后销毁 AMapLocationClient 资源
     */
    class OnceLocationClientWrapper {
        private Context mContext;
        /**
         * Rebuilt by every initConfig call.
         */
        private AMapLocationClientOption mLocationClientOption;//高德 AMapLocationClientOption
        /**
         * One client per request; startLocation destroys any leftover before making a new one.
         */
        private AMapLocationClient mLocationClient;//高德 AMapLocationClient
        private volatile boolean isLocating = false;//是否正在请求定位，定位中不能继续请求定位，只能等待定位成功或失败后再重新发起定位请求

        //高德定位监听者
        private AMapLocationListener mAmapLocationListener = new AMapLocationListener() {
            // The SDK may call this off the main thread, so all handling is posted to mHandler.
            @Override
            public void onLocationChanged(final AMapLocation aMapLocation) {
                //切换到主线程处理定位结果并更新经纬度缓存数据
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (aMapLocation != null) {
                                // Error code 0 means a fix; any other code is passed to the
                                // listeners with the SDK's error text.
                                int errorCode = aMapLocation.getErrorCode();
                                if (errorCode == 0) {
                                    IKLocation location = aMapLocation2IKLocation(aMapLocation);
                                    //获取定位返回数据，回调给对应的监听者
                                    notifyAllOnceListenersSuccess(location);
                                } else {
                                    String errorInfo = aMapLocation.getErrorInfo();
                                    notifyAllOnceListenersFailed(errorCode, errorInfo);
                                }
                            } else {
                                // Code 500 marks a null SDK result.
                                notifyAllOnceListenersFailed(500, "高德定位返回对象为空");
                            }
                        } finally {
                            // Runs on success and failure alike. Only a successful fix replaces
                            // the cache; endLocation then frees the client so the next request
                            // can start.
                            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                                mLastKnownLocation = aMapLocation2IKLocation(aMapLocation);
                            }
                            endLocation();
                        }
                    }
                });
            }
        };

        /**
         * 初始化配置
         *
         * @param context        Application环境下的全局上下文
         * @param ikLocationConfig 定位配置类
         */
        public void initConfig(Context context, IKLocationConfig ikLocationConfig) {
            // Kept for startLocation, which creates the client with it.
            mContext = context;
            mLocationClientOption = new AMapLocationClientOption();
            AMapLocationClientOption.AMapLocationMode aMapLocationMode;
            // Reads the outer class's config field, not the ikLocationConfig parameter; the shown
            // caller passes that same object.
            switch (mIKLocationConfig.locationMode) {
                case IKLocationConfig.BATTERY_SAVING:
                    aMapLocationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving;
                    break;
                case IKLocationConfig.DEVICE_SENSOR:
                    aMapLocationMode = AMapLocationClientOption.AMapLocationMode.Device_Sensors;
                    break;
                case IKLocationConfig.HIGH_ACCURACY:
                    aMapLocationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
                    break;
                // Unknown modes fall back to battery saving.
                default:
                    aMapLocationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving;
                    break;
            }
            mLocationClientOption.setLocationMode(aMapLocationMode);
            /*是否返回地址信息*/
            mLocationClientOption.setNeedAddress(mIKLocationConfig.needAddress);
            /*是否强制执行一次主动的WIFI扫描*/
            mLocationClientOption.setWifiActiveScan(mIKLocationConfig.wifiActiveScan);
            /*是否允许模拟位置*/
            mLocationClientOption.setMockEnable(mIKLocationConfig.mockEnable);
            /*设置定位模式为单次*/
            mLocationClientOption.setOnceLocation(true);
            /*网络请求超时时间设置*/
            mLocationClientOption.setHttpTimeOut(mIKLocationConfig.httpTimeOut);
        }

        public boolean isLocating() {
            return isLocating;
        }

        /**
         * 开始定位
         */
        public void startLocation() {
            // Set before the client is built; if construction or start throws,
            // requestOnceLocationUpdates calls endLocation, which resets it.
            isLocating = true;
            // A client from a request that never reached endLocation is destroyed first so two
            // never run together.
            if (mLocationClient != null) {
                try {
                    locationLog("Last Request Location Has Not Been Destroyed!");
                    mLocationClient.onDestroy();
                } catch (Throwable x) {
                    locationLog("Last Request Location Encountered A Problem : " + Log.getStackTraceString(x));
                } finally {
                    mLocationClient = null;
                }
            }
            //只定位一次
            mLocationClient = new AMapLocationClient(mContext);
            mLocationClient.setLocationOption(mLocationClientOption);
            mLocationClient.setLocationListener(mAmapLocationListener);
            // The result arrives through mAmapLocationListener.
            mLocationClient.startLocation();
            locationLog("IKLocation Start Location!");
        }

        /**
         * 定位结束
         */
        public void endLocation() {
            try {
                // If start failed before the client was created, mLocationClient is null and the
                // resulting exception is only logged.
                mLocationClient.onDestroy();
                locationLog("IKLocation End Location!");
            } catch (Throwable x) {
                locationLog("End Location Encountered A Problem : " + Log.getStackTraceString(x));
            } finally {
                mLocationClient = null;
                // Cleared in finally so the next requestOnceLocationUpdates can start a request
                // even after a failed destroy.
                isLocating = false;
            }
        }
    }
}
