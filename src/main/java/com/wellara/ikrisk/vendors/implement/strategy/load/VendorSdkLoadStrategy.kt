/*
 * Fetches a remote configuration with an asynchronous POST, turns its enabled vendor entries into
 * agent, config and interval triples, and loads each agent. Each successful load is reported to
 * the caller's listener. execute starts fetchRemoteConfig, and the result arrives through
 * RemoteConfigCallback. toVendorSdkLoadConfigs then builds at most two triples, YiDun before
 * TongDun, and loadVendorSdk hands each one to agent.load. If the request fails, a RetryRunnable
 * is scheduled on libConfig.scheduler and repeats the fetch 10 seconds later with the same
 * callback.
 */
package com.wellara.ikrisk.vendors.implement.strategy.load

import android.text.TextUtils
import app.env.AppEnvironment
import app.env.risk.log.Logger
import app.env.risk.vendor.base.api.VendorSdkAgent
import app.env.risk.vendor.base.api.VendorSdkAgent.VendorSdkConfig
import app.env.risk.vendor.impl.tongdun.TongDunSdkAgent
import app.env.risk.vendor.impl.tongdun.TongDunSdkAgent.TongDunSdkConfig
import app.env.risk.vendor.impl.yidun.YiDunSdkAgent
import app.env.risk.vendor.impl.yidun.YiDunSdkAgent.YiDunSdkConfig
import com.wellara.core.network.IKNetworkManager
import com.wellara.core.network.model.BaseRequest
import com.wellara.core.network.model.BaseResponse
import com.wellara.ikrisk.IKRisk
import com.wellara.ikrisk.model.RemoteConfig
import com.quavatro.ingkee.atom.AtomManager
import com.quavatro.ingkee.atom.utils.AtomNetworkUtils
import com.quavatro.ingkee.tracker.Trackers
import java.util.concurrent.TimeUnit

class VendorSdkLoadStrategy {

    /**
     * The getter re-reads IKRisk.default.config on every access, and the !! throws if that config
     * has not been set, so it must be set before execute runs.
     */
    private val libConfig: AppEnvironment
        get() = IKRisk.default.config!!

    /**
     * The listener may fire up to twice, once for each vendor that loads, and its lifeStamp is
     * that vendor's duration value. A null config ends the run: it is only logged and is not
     * retried.
     */
    fun execute(onLoadedListener: ((agent: VendorSdkAgent, config: VendorSdkConfig, lifeStamp: Long?) -> Unit)) {
        fetchRemoteConfig { config ->
            if (config == null) {
                Logger.w("")
                return@fetchRemoteConfig
            }
            val list = toVendorSdkLoadConfigs(config)
            list.forEach { triple ->
                val agent = triple.first
                val sdkConfig = triple.second
                val refreshInterval = triple.third
                loadVendorSdk(agent, sdkConfig, refreshInterval, onLoadedListener)
            }
        }
    }

    private fun loadVendorSdk(
        agent: VendorSdkAgent,
        config: VendorSdkConfig,
        refreshInterval: Long?,
        onLoadedListener: ((agent: VendorSdkAgent, config: VendorSdkConfig, lifeStamp: Long?) -> Unit)?
    ) {
        val application = libConfig.application
        // A failed load is only logged, and the listener is called on success alone.
        agent.load(application, config) { success: Boolean, msg: String? ->
            if (!success) {
                val message = agent.name + " 加载失败 !! response msg : " + (msg ?: "no msg")
                Logger.w(message, libConfig.isDebug)
            } else {
                Logger.d(agent.name + " 加载成功, response msg : " + (msg ?: "no msg"))
                if (onLoadedListener != null) {
                    onLoadedListener(agent, config, refreshInterval)
                }
            }
        }
    }

    /**
     * 请求服务器，发起拉取动态配置的网络请求。
     */
    private fun fetchRemoteConfig(callback: ((config: RemoteConfig?) -> Unit)) {
        val request = BaseRequest()
        // The URL comes from Trackers.makeUrl, using tokenUrl and the atom model's map. The body
        // set below carries only the sdkver field.
        request.reqUrl = Trackers.getInstance().makeUrl(libConfig.tokenUrl, AtomManager.getInstance().atomModel.toNewMap())
        request.buildType = IKNetworkManager.BUILD_TYPE.JSON
        request.reqType = IKNetworkManager.REQ_TYPE.POST
        request.reqBody = HashMap()
        request.reqBody.put("sdkver", "and_2.0.0")
        val response = BaseResponse<RemoteConfig>(RemoteConfig::class.java)
        Logger.d("开始拉取风控的动态配置")
        IKNetworkManager.getInstance().postAsyncHttp(request, response, RemoteConfigCallback(callback, request))
    }

    private fun toVendorSdkLoadConfigs(config: RemoteConfig): List<Triple<VendorSdkAgent, VendorSdkConfig, Long?>> {
        val list = ArrayList<Triple<VendorSdkAgent, VendorSdkConfig, Long?>>()
        // This is plain let, not ?.let, so the block also runs when yd is null, and the condition
        // below handles that case. For example, switch true with product_number "" logs the
        // warning, yields null, and skips YiDun.
        val ydTriple = config.data?.sdk_list?.yd.let {
            val ydConfig = it
            val isEmptyContent = TextUtils.isEmpty(ydConfig?.product_number)
            val warningMessage = "需要加载, product_number" + (if (isEmptyContent) "内容为空，将导致无法加载该SDK!!!" else "")
            Logger.d("" + (if (ydConfig?.switch == true) warningMessage else ""))
            if (ydConfig != null && ydConfig.switch == true && !TextUtils.isEmpty(ydConfig.product_number)) {
                Triple(YiDunSdkAgent(), YiDunSdkConfig(ydConfig.product_number!!, libConfig.yiDunConfig), ydConfig.duration)
            } else {
                null
            }
        }
        val tdTriple = config.data?.sdk_list?.td.let {
            val tdConfig = it
            val isEmptyContent = TextUtils.isEmpty(tdConfig?.partner_code)
            val warningMessage = "" + (if (isEmptyContent) "内容为空，将导致无法加载该SDK!!!" else "")
            Logger.d("风控远程开关配置: 同盾 -> " + (if (tdConfig?.switch == true) warningMessage else ""))
            // TongDun needs switch true and a non-empty partner_code, and a missing entry yields
            // null as with YiDun.
            if (tdConfig != null && tdConfig.switch == true && !TextUtils.isEmpty(tdConfig.partner_code)) {
                Triple(TongDunSdkAgent(), TongDunSdkConfig(tdConfig.partner_code!!, true), tdConfig.duration)
            } else {
                null
            }
        }
        // The order of these adds decides which agent's load starts first.
        ydTriple?.let { list.add(it) }
        tdTriple?.let { list.add(it) }
        return list
    }

    inner class RemoteConfigCallback(
        private val callback: ((config: RemoteConfig?) -> Unit),
        private val request: BaseRequest
    ) : IKNetworkManager.NetworkCallback<RemoteConfig> {

        override fun onSuccess(response: RemoteConfig?) {
            // isSuccess only shapes the log line. The response, even an unsuccessful or null one,
            // is passed on unchanged, and only its data section is read afterwards.
            val isSuccess = (response != null && response.isSuccess)
            Logger.d("" + (if (isSuccess) "" else "") + " url = " + request.reqUrl)
            callback(response)
        }

        /**
         * There is no attempt counter, so every failure schedules another attempt and retries go
         * on until a success. The connectivity check feeds only the log message.
         */
        override fun onFailure(code: Int) {
            val ctx = libConfig.application
            val isConnectingInternet = AtomNetworkUtils.isConnectingInternet(ctx)
            Logger.d("风控远程配置: 请求动态配置失败, 即将在10s后重试, ikbasenetwork error code is " + code + "" + (if (isConnectingInternet) "" else "") + "")
            libConfig.scheduler
                .schedule(RetryRunnable(), 10L, TimeUnit.SECONDS)
        }

        /**
         * 重新发起拉取动态配置的请求。
         */
        inner class RetryRunnable : Runnable {
            /**
             * Reusing the stored callback means a retried result still reaches the listener given
             * to execute.
             */
            override fun run() {
                fetchRemoteConfig(callback)
            }
        }
    }
}
