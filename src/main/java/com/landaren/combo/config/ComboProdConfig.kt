/*
 * Box config for the current env and game biz. load posts both values to the "boxConfig" url, and
 * success and failure alike end in complete, failure with an empty map. complete stores the map,
 * sets the QR flag, marks the config loaded and runs every callback that was waiting. Callbacks
 * registered after that run at once. loaded and pending are guarded by the instance's monitor, and
 * callbacks always run outside it.
 */
package com.landaren.combo.config

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData

/**
 * The box config of the current env and game biz, fetched from the server.
 */
class ComboProdConfig {

    interface IConfigReadyCallback {
        fun onConfigReady(config: Map<String, Any>)
    }

    /**
     * Empty until a load completes.
     */
    @Volatile
    var config: Map<String, Any?> = emptyMap()
        private set

    /**
     * Once true it stays true: later callbacks run at once with the current config, and a later
     * load notifies no one.
     */
    private var loaded = false
    private val pending = ArrayList<IConfigReadyCallback>()

    /**
     * Called at once when the config is loaded, else when the load completes.
     */
    fun registerConfigReadyCallback(callback: IConfigReadyCallback) {
        synchronized(this) {
            if (!loaded) {
                pending.add(callback)
                return
            }
        }
        // Runs on the caller's thread, outside the lock.
        callback.onConfigReady(readyConfig())
    }

    fun load() {
        val body = hashMapOf<String, Any?>("env" to ConfigCenter.env(), "game_biz" to ConfigCenter.gameBiz())
        ComboNetClient.default().requestWithUrlId("boxConfig").withRequestConfig {
            it.post(body)
            ComboNetClient.fullCommonHeader(it)
        }.enqueue(object : ComboResponseCallback<Map<String, Any?>>() {
            override fun onSuccess(data: Map<String, Any?>?) {
                // Gson fills this map with Double for every JSON number.
                complete(data ?: emptyMap())
            }

            override fun onFailure(errCode: Int, throwable: Throwable) {
                ComboLog.w("box config load failed|$errCode|${throwable.message}")
                complete(emptyMap())
            }
        })
    }

    private fun complete(newConfig: Map<String, Any?>) {
        config = newConfig
        // Only a JSON boolean true enables QR; the string "true" leaves it false.
        SDKData.getInstance().initData.qrEnabled = newConfig["qr_enabled"] == true
        // The list is copied and cleared under the lock so each waiting callback runs exactly once
        // and none runs while the lock is held.
        val callbacks = synchronized(this) {
            loaded = true
            pending.toList().also { pending.clear() }
        }
        val ready = readyConfig()
        callbacks.forEach { it.onConfigReady(ready) }
    }

    /**
     * Null values are dropped, so {"a":1,"b":null} is handed on as {"a":1.0}.
     */
    @Suppress("UNCHECKED_CAST")
    private fun readyConfig(): Map<String, Any> = config.filterValues { it != null } as Map<String, Any>
}
