/*
 * Estimates upload and download rates for mobile and for Wi-Fi from Android TrafficStats byte
 * counters. driveNICSpeedMonitor must be called repeatedly. A call made at least 860 ms after the
 * previous sample reads the counters, takes Wi-Fi as total minus mobile, and turns the byte
 * differences into KB per second. obtainNICSpeed returns the last rates as ints without sampling.
 * All state sits in one internal record with no locking, and once any counter reports unsupported,
 * sampling stops for good.
 */
package com.wellara.inkenetinspector;

import android.net.TrafficStats;

class InkeNetInspectorNICSpeed {
    /**
     * Rates in kilobytes per second, computed as bytes × 1000 / ms / 1024.
     */
    public class NICSpeedInfo {
        public int wifiUploadSpeed = 0;
        public int wifiDownloadSpeed = 0;
        public int mobileUploadSpeed = 0;
        public int mobileDownloadSpeed = 0;
    }

    /**
     * Counters from the previous sample plus the rates last derived from them.
     */
    private class NetworkSpeedInfoInternal {
        long recordTimestamp;
        long mobileNetworkUploadData;
        long mobileNetworkDownloadData;
        long wifiNetworkUploadData;
        long wifiNetworkDownloadData;
        long mobileNetworkUploadSpeed;
        long mobileNetworkDownloadSpeed;
        long wifiNetworkUploadSpeed;
        long wifiNetworkDownloadSpeed;
    }

    private boolean                     mTrafficStatsUnsupported = false;
    private NetworkSpeedInfoInternal    mNetworkSpeed = new NetworkSpeedInfoInternal();

    public InkeNetInspectorNICSpeed() {
        // A zero timestamp makes the first sample's gap exceed 3200 ms, so its rates are zero and
        // it only seeds the counters.
        mNetworkSpeed.recordTimestamp = 0;
        mNetworkSpeed.mobileNetworkUploadData = mNetworkSpeed.mobileNetworkDownloadData = 0;
        mNetworkSpeed.wifiNetworkUploadData = mNetworkSpeed.wifiNetworkDownloadData = 0;
        mNetworkSpeed.mobileNetworkUploadSpeed = mNetworkSpeed.mobileNetworkDownloadSpeed = 0;
        mNetworkSpeed.wifiNetworkUploadSpeed = mNetworkSpeed.wifiNetworkDownloadSpeed = 0;
    }

    public int driveNICSpeedMonitor() {
        if (!mTrafficStatsUnsupported) {
            long current_timestamp = System.currentTimeMillis();
            // A call within 860 ms of the last sample skips sampling and returns -1.
            if (current_timestamp - mNetworkSpeed.recordTimestamp >= 860) {
                long total_upload_data = 0
                        , total_download_data = 0
                        , gprs_upload_data = 0
                        , gprs_download_data = 0
                        , wifi_upload_data = 0
                        , wifi_download_data = 0
                        ;

                total_upload_data = TrafficStats.getTotalTxBytes();
                total_download_data = TrafficStats.getTotalRxBytes();
                gprs_upload_data = TrafficStats.getMobileTxBytes();
                gprs_download_data = TrafficStats.getMobileRxBytes();
                // If any of the four counters is unsupported, the monitor is disabled permanently
                // and this and every later call return 0.
                if (TrafficStats.UNSUPPORTED == total_upload_data 
                    | TrafficStats.UNSUPPORTED == total_download_data 
                    | TrafficStats.UNSUPPORTED == gprs_upload_data 
                    | TrafficStats.UNSUPPORTED == gprs_download_data) {
                    mTrafficStatsUnsupported = true;
                    return 0;
                }
                // All traffic that is not mobile is counted as Wi-Fi.
                wifi_upload_data = total_upload_data - gprs_upload_data;
                wifi_download_data = total_download_data - gprs_download_data;

                long duration = current_timestamp - mNetworkSpeed.recordTimestamp;
                // Example: a 2000 ms gap with 204800 more mobile bytes sent gives 204800 × 1000 /
                // 2000 / 1024 = 100. A gap of 3200 ms or more sets every rate to zero.
                if (duration < 3200) {
                    mNetworkSpeed.mobileNetworkUploadSpeed = (gprs_upload_data - mNetworkSpeed.mobileNetworkUploadData) * 1000 / duration / 1024;
                    mNetworkSpeed.mobileNetworkDownloadSpeed = (gprs_download_data - mNetworkSpeed.mobileNetworkDownloadData) * 1000 / duration / 1024;
                    mNetworkSpeed.wifiNetworkUploadSpeed = (wifi_upload_data - mNetworkSpeed.wifiNetworkUploadData) * 1000 / duration / 1024;
                    mNetworkSpeed.wifiNetworkDownloadSpeed = (wifi_download_data - mNetworkSpeed.wifiNetworkDownloadData) * 1000 / duration / 1024;
                } else {
                    mNetworkSpeed.mobileNetworkUploadSpeed = mNetworkSpeed.mobileNetworkDownloadSpeed = 0;
                    mNetworkSpeed.wifiNetworkUploadSpeed = mNetworkSpeed.wifiNetworkDownloadSpeed = 0;
                }

                // The sample is stored on both branches, so the next difference is taken from this
                // call.
                mNetworkSpeed.recordTimestamp = current_timestamp;
                mNetworkSpeed.mobileNetworkUploadData = gprs_upload_data;
                mNetworkSpeed.mobileNetworkDownloadData = gprs_download_data;
                mNetworkSpeed.wifiNetworkUploadData = wifi_upload_data;
                mNetworkSpeed.wifiNetworkDownloadData = wifi_download_data;

                // A gap of 3200 ms or less returns 0. Exactly 3200 takes the zero-rate branch but
                // still returns 0, while a longer gap falls through to -1.
                if (duration <= 3200) {
                    return 0;
                }
            }

            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Narrows the stored long rates to int.
     */
    public NICSpeedInfo obtainNICSpeed() {
        NICSpeedInfo rtn = new NICSpeedInfo();
        rtn.wifiUploadSpeed = (int)mNetworkSpeed.wifiNetworkUploadSpeed;
        rtn.wifiDownloadSpeed = (int)mNetworkSpeed.wifiNetworkDownloadSpeed;
        rtn.mobileUploadSpeed = (int)mNetworkSpeed.mobileNetworkUploadSpeed;
        rtn.mobileDownloadSpeed = (int)mNetworkSpeed.mobileNetworkDownloadSpeed;

        return rtn;
    }
}
