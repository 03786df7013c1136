/*
 * Refreshes a collector's device fingerprint once and reports the result through the first-refresh
 * callback. When a positive interval is given, it then schedules repeated refreshes on IKRisk's
 * configured scheduler, and those results go to the latter-refresh callback. A null first result
 * is still forwarded, as an empty string, while null periodic results are only logged.
 */
package com.wellara.ikrisk.vendors.implement.strategy.collect

import android.text.TextUtils
import app.env.core.sdk.vendor.collector.DeviceFingerprintCollector
import app.env.core.util.Logger
import com.wellara.ikrisk.IKRisk
import java.util.concurrent.TimeUnit

class DeviceFingerprintsCollectStrategy(
    private val onFirstRefreshCallback: (type: String, content: String) -> Unit,
    private val onLatterRefreshCallback: (type: String, content: String) -> Unit
) {

    fun collect(
        collector: DeviceFingerprintCollector,
        intervalSeconds: Long?
    ) {
        collectDeviceFingerprint(collector, intervalSeconds)
    }

    private fun collectDeviceFingerprint(collector: DeviceFingerprintCollector, intervalSeconds: Long?) {
        Logger.log("${collector.name} 开始更新设备指纹")
        collector.refresh { type, content ->
            Logger.log("$type 完成更新${if (TextUtils.isEmpty(content)) ", 内容为空!!" else ""}")
            // Null content is turned into "", so the first callback always receives a string.
            onFirstRefreshCallback(type, content?:"")

            // Scheduling happens inside the refresh callback, so periodic refreshes start only
            // after the first result arrives, and each run of this callback adds another
            // fixed-rate task.
            scheduleRefresh(collector, intervalSeconds, onLatterRefreshCallback)
        }
    }

    private fun scheduleRefresh(
        collector: DeviceFingerprintCollector,
        intervalSeconds: Long?,
        callback: (type: String, content: String) -> Unit
    ) {
        // Without a positive interval no periodic refresh is scheduled
        if (intervalSeconds == null || intervalSeconds <= 0L) {
            Logger.log("未配置正确的刷新周期，因此${collector.name}将不会进行周期性刷新, 目前的配置: $intervalSeconds" )
            return
        }

        Logger.log("${collector.name}开始周期性刷新，间隔${intervalSeconds}s" )

        // Throws if IKRisk has not been configured.
        val scheduler = IKRisk.default.config!!.scheduler
        // The initial delay and the period are both intervalSeconds. For example, 300 gives
        // refreshes at 300 s, 600 s and 900 s after scheduling, since the first refresh already
        // covered time zero.
        scheduler.scheduleAtFixedRate({
            collector.refresh { type, content ->
                if (content == null) {
                    Logger.log("${type}刷新失败，内容为null")
                } else {
                    callback(type, content)
                }
            }
        },
            intervalSeconds,
            intervalSeconds,
            TimeUnit.SECONDS)
    }
}
