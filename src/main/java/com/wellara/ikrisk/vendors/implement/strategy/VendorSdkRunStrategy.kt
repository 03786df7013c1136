/*
 * Connects SDK loading to fingerprint collection. Whenever the load strategy invokes its callback
 * with an agent that is a DeviceFingerprintCollector, that agent and its interval are handed to
 * the collect strategy; other agents are ignored.
 */
package com.wellara.ikrisk.vendors.implement.strategy

import app.env.core.sdk.vendor.collector.DeviceFingerprintCollector
import com.wellara.ikrisk.vendors.implement.strategy.collect.DeviceFingerprintsCollectStrategy
import com.wellara.ikrisk.vendors.implement.strategy.load.VendorSdkLoadStrategy

class VendorSdkRunStrategy(
    private val loadStrategy: VendorSdkLoadStrategy,
    private val deviceFingerprintsCollectStrategy: DeviceFingerprintsCollectStrategy
) {

    fun execute() {
        // The second callback argument is unused, and the third is passed on unchanged as the
        // periodic refresh interval in seconds.
        loadStrategy.execute { sdkAgent, _, normalIntervalSeconds ->
            if (sdkAgent is DeviceFingerprintCollector) {
                deviceFingerprintsCollectStrategy.collect(sdkAgent, normalIntervalSeconds)
            }
        }
    }
}
