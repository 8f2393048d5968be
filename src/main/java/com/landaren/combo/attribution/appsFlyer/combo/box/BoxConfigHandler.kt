/*
 * Decides whether AppsFlyer should run by reading the "appsflyer_config" entry of the prod config,
 * its "enabled" flag and a device blacklist, and returns the outcome as a ConfigResult.
 * analyzeComboBoxConfig registers a callback with ConfigCenter's prod config, and that callback
 * passes the delivered map to handleConfig, which calls isInBlackList. Outcomes other than ENABLED
 * are logged and reported through MDKTracker, with enableEvent 3 for missing or unreadable config
 * and 2 for disabled or blacklisted devices. Each method first checks the redirect field by its
 * own index, 0 to 2.
 */
package com.landaren.combo.attribution.appsFlyer.combo.box

import android.os.Build

import com.torvinor.module.platform.trace.MDKTracker
import com.google.gson.annotations.SerializedName
import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.attribution.appsFlyer.utils.AppsFlyerLogUtil
import com.landaren.combo.config.ComboProdConfig
import com.landaren.combo.config.ConfigCenter
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.JsonHelper

import org.json.JSONObject

object BoxConfigHandler {

    /**
     * When this is set and isRedirect returns true for a method's index, that method skips its own
     * body and takes the result of invocationDispatch instead.
     */
    @JvmField
    var m__m: RuntimeDirector? = null

    // 配置解析结果
    enum class ConfigResult {
        /**
         * ENABLED needs the entry present, "enabled" true and no blacklist match; DISABLED covers
         * a false flag or a blacklist match; FAILED covers a missing or null entry or any
         * exception.
         */
        ENABLED, DISABLED, FAILED
    }

    // 设备黑名单项
    data class BlackListItem(
        @SerializedName("os_version")
        val osVersion: String,
        @SerializedName("device_model")
        val device: String
    )

    /**
     * 获取并解析Box的配置文件，AppsFlyer启用时执行successAction。
     */
    fun analyzeComboBoxConfig(successAction: () -> Unit) {
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(
                    0,
                    this,
                    successAction
                )
                return
            }
        }
        /**
         * successAction runs only from onConfigReady and only for ENABLED, so nothing is run here
         * for DISABLED or FAILED because handleConfig has already logged and reported those.
         */
        val callback = object : ComboProdConfig.IConfigReadyCallback {
            override fun onConfigReady(config: Map<String, Any>) {
                if (handleConfig(config) == ConfigResult.ENABLED) {
                    successAction()
                }
            }
        }
        ConfigCenter.prodConfig().registerConfigReadyCallback(callback)
    }

    /**
     * 解析Combo的配置文件，返回AppsFlyer的启用状态
     */
    internal fun handleConfig(config: Map<String, Any?>): ConfigResult {
        m__m?.let {
            if (it.isRedirect(1)) {
                return it.invocationDispatch(
                    1,
                    this,
                    config
                ) as ConfigResult
            }
        }
        try {
            // The Elvis branch handles both an absent key and a key mapped to null, returning
            // FAILED after reporting enableEvent 3.
            val appsFlyerConfig =
                config["appsflyer_config"] ?: return ConfigResult.FAILED.also {
                    AppsFlyerLogUtil.i("No appsFlyerConfig found", "box_config_load_failed")
                    MDKTracker.trackAppsFlyerReport(enableEvent = 3)
                }
            AppsFlyerLogUtil.d("appsFlyerConfig: ${appsFlyerConfig}")
            // Serializing the value and parsing it again lets a map or object be read with
            // JSONObject, and a value that is not a JSON object makes the constructor throw, which
            // ends in the catch as FAILED.
            val configObject = JSONObject(JsonHelper.toJSONString(appsFlyerConfig))
            // optBoolean yields false when "enabled" is missing or not boolean-like, so a config
            // without the flag counts as DISABLED.
            return if (!configObject.optBoolean("enabled")) {
                AppsFlyerLogUtil.i("AppsFlyer is not enabled", "box_config_load_failed")
                MDKTracker.trackAppsFlyerReport(
                    enableEvent = 2,
                    info = hashMapOf("isFirst" to (if (AppsFlyerHandler.isFirstActive()) 1 else 0)) //是否第一次触发
                )
                ConfigResult.DISABLED
            } else {
                // optString gives an empty string when the key is missing, and isInBlackList
                // treats that as no match.
                val blackListStr = configObject.optString("device_blacklist")
                if (isInBlackList(blackListStr)) {
                    AppsFlyerLogUtil.i("AppsFlyer is in the blacklist", "box_config_load_failed")
                    MDKTracker.trackAppsFlyerReport(
                        enableEvent = 2,
                        info = hashMapOf("isFirst" to (if (AppsFlyerHandler.isFirstActive()) 1 else 0)) //是否第一次触发
                    )
                    ConfigResult.DISABLED
                } else {
                    AppsFlyerLogUtil.i("AppsFlyer is enabled", "box_config_load_success")
                    ConfigResult.ENABLED
                }
            }
        } catch (e: Exception) {
            AppsFlyerLogUtil.e("Error in analyzing ComboBox Config: ${e.message}")
            MDKTracker.trackAppsFlyerReport(enableEvent = 3)
            return ConfigResult.FAILED
        }
    }

    internal fun isInBlackList(blackListString: String?): Boolean {
        m__m?.let {
            if (it.isRedirect(2)) {
                return it.invocationDispatch(
                    2,
                    this,
                    blackListString
                ) as Boolean
            }
        }
        // A null or empty string returns false without parsing. An entry matches on exact model
        // and release, or on exact model with os_version "*", or on exact release with
        // device_model "*". For example {"os_version":"*","device_model":"Pixel 5"} blocks a Pixel
        // 5 on any release, while an entry with "*" in both fields matches no device.
        return blackListString?.takeIf { it.isNotEmpty() }?.let { str ->
            val blackArray = JsonHelper.toList(str, BlackListItem::class.java)
            // Releases are compared as exact strings, so an entry of "13.0" does not match a
            // device reporting "13".
            val osVersion = Build.VERSION.RELEASE
            val deviceModel = Build.MODEL
            blackArray.find {
                (it.device == deviceModel && it.osVersion == osVersion)
                        || (it.osVersion == "*" && it.device == deviceModel)
                        || (it.osVersion == osVersion && it.device == "*")
            }?.also {
                AppsFlyerLogUtil.d("device is in blacklist")
            } != null
        } ?: false
    }
}
