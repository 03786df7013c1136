/*
 * Holds device fingerprint ids ("tdid", "ydid") for risk tracking, keeps them in SharedPreferences
 * and sends them as tracking events. init checks the config first: AtomManager must have a context
 * and a non-empty appId, and the token URL must parse. It then stores the config, loads the cached
 * ids into params and runs the vendor strategy. Its callbacks save each new fingerprint and send a
 * "start" or "refresh" event. sendTrack only logs a warning while config is null, so init must
 * succeed before tracking does anything.
 */
package com.wellara.ikrisk

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import app.env.AppEnvironment
import app.base.env.log.Logger
import com.google.gson.JsonObject
import com.wellara.ikrisk.model.FingerprintTrackModel
import com.wellara.ikrisk.vendors.implement.strategy.VendorSdkRunStrategy
import com.wellara.ikrisk.vendors.implement.strategy.collect.DeviceFingerprintsCollectStrategy
import com.wellara.ikrisk.vendors.implement.strategy.load.VendorSdkLoadStrategy
import com.quavatro.ingkee.atom.AtomManager
import com.quavatro.ingkee.tracker.Trackers
import http.UrlParser
import java.util.concurrent.ConcurrentHashMap

class IKRisk {

    /**
     * Cached ids, filled from preferences in init and updated by saveParam; values are never null
     * because loadParam falls back to "".
     */
    private val params = ConcurrentHashMap<String, String>()

    /**
     * 可以根据项目配置好使用
     */
    fun initDefault() = init(DefaultConfig())

    /**
     * Sends every cached id with the caller's event id as the track type.
     */
    fun trackEvent(eventId: String) {
        sendTrack(params, eventId)
    }

    /**
     * A missing id becomes "", so before init both fields are empty strings.
     */
    fun buildJson(): JsonObject {
        val jsonObject = JsonObject()

        jsonObject.addProperty("tdid", params["tdid"] ?: "")
        jsonObject.addProperty("ydid", params["ydid"] ?: "")
        jsonObject.addProperty("sdkver", "and_2.0.0")

        return jsonObject
    }

    /**
     * A non-null value marks the object as initialized; a failed check leaves it null, so init can
     * be called again.
     */
    var config: AppEnvironment? = null
        private set
    /**
     * Assigned in init before any saveParam callback exists; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences

    companion object {
        @JvmStatic
        val default = IKRisk()
    }

    /**
     * 此方法为全局Token 单例 因此只可配置一次
     */
    fun init(config: AppEnvironment) {
        // Only the first valid config is used; later calls just log and return.
        if (this.config != null) {
            Logger.warn("IKRisk已初始化无需重复调用init方法")
            return
        }

        if (!isValidConfig(config)) return

        this.config = config

        this.preferences = config.application
                .getSharedPreferences("IKRisk", Context.MODE_PRIVATE)

        // Loading the cache before the vendor run lets buildJson and trackEvent use the last known
        // ids at once.
        loadParam("tdid")
        loadParam("ydid")

        // Each callback saves one id, then tracks a map holding only that id. For type "tdid" the
        // event's ydid is null.
        VendorSdkRunStrategy(
                VendorSdkLoadStrategy(),
                DeviceFingerprintsCollectStrategy(
                        { type: String, fingerprint: String ->
                            saveParam(type, fingerprint)
                            sendTrack(mapOf(type to fingerprint), "start")
                        },
                        { type: String, fingerprint: String ->
                            saveParam(type, fingerprint)
                            sendTrack(mapOf(type to fingerprint), "refresh")
                        }
                )
        ).execute()
    }

    private fun saveParam(key: String, value: String) {
        params[key] = value
        preferences.edit().putString(key, value).apply()
    }

    private fun loadParam(key: String) {
        // A key that was never stored reads as the "" default.
        params[key] = preferences.getString(key, "")!!
    }

    private fun isValidConfig(config: AppEnvironment): Boolean {
        // Returns false if there is no context or the appId is empty; any Throwable thrown by
        // AtomManager is logged and also gives false.
        val lambdaCheckAppId = { isDebug: Boolean ->
            try {
                AtomManager.getInstance().run {
                    if (context == null) {
                        Logger.warn("请先初始化ikatom!!", isDebug)
                        return@run false
                    }

                    if (TextUtils.isEmpty(atomModel.appId)) {
                        Logger.warn("发现AppID为空!", isDebug)
                        return@run false
                    }
                    return@run true
                }
            } catch (e: Throwable) {
                Logger.warn("检查AppID时出错!!" +
                        " 请升级ikatom基础库到支持ik_appid字段的版本(AndroidX-1.1.0以上版本)!!!",
                        isDebug,
                        e)
                false
            }
        }

        val lambdaCheckTokenUrl = { tokenUrl: String, isDebug: Boolean ->
            try {
                // The URL passes only if UrlParser returns non-null; an exception counts as a
                // failure.
                when (UrlParser.parse(tokenUrl)) {
                    null -> {
                        Logger.warn("发现了无效的风控开关地址!" +
                                "  Url is $tokenUrl",
                                isDebug)
                        false
                    }
                    else -> true
                }
            } catch (e: Throwable) {
                Logger.warn("检查风控开关时出错!! \n" +
                        "\n" +
                        "1. 如果您正在使用默认配置，请检查 ikserviceinfo 是否已被集成\n" +
                        "2. 若您无法集成 ikserviceinfo, 可以使用其他ServiceInfo实现来获取KEY为 RISK_SDK_SWITCH 的url地址\n" +
                        "3. 您的项目中未使用 ServiceInfo功能 直接传入地址即可, Path可以参考反诈SDK开关接口协议 https://wiki.example/pages/viewpage.action?pageId=169959076\n",
                        isDebug,
                        e)
                false
            }
        }

        return config.run {
            // && stops early, so the URL is not checked when the appId check fails.
            lambdaCheckAppId(isDebug) && lambdaCheckTokenUrl(tokenUrl, isDebug)
        }
    }

    private fun sendTrack(map: Map<String, String>, type: String) {
        if (this.config == null) {
            Logger.warn("IKRisk尚未启动，暂时无法发送事件埋点！")
            return
        }
        Logger.info("正在发送${type}事件埋点！")

        val appId = AtomManager.getInstance().atomModel.appId

        val tdid = map["tdid"]
        val ydid = map["ydid"]

        // Keys absent from the map become null here, which is how single-id events leave the other
        // id empty.
        val model = FingerprintTrackModel(appId, "and_2.0.0", type, tdid, ydid)

        val p = model.toMap()

        Trackers.getInstance().sendTrackData(p, "risk_finger_related", "risk", true)

    }

    private class DefaultConfig : AppEnvironment

}
