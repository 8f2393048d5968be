/*
 * Scan login. open parses the scanned JSON parameters into a map and keeps it as rawData, then
 * posts that map with the signed-in user's uid and token to the "qrConfirm" url. The result is
 * only logged. A single instance is shared through the companion.
 */
package com.landaren.combo.account

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.miHoYo.support.utils.GsonUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData

/**
 * Scan login: keeps the scanned code's data and confirms it for the signed-in user.
 */
class QRManager private constructor() {
    private var rawData = HashMap<String, Any>()

    /**
     * Returns the stored map object itself, not a copy; each open replaces it with a new map.
     */
    fun rawData(): HashMap<String, Any> = rawData

    fun open(params: String) {
        rawData = HashMap(GsonUtils.toMaps<Any>(params))
        // rawData is already replaced when no user is signed in, so the scanned data stays
        // readable even though no confirm is sent.
        val user = SDKData.getInstance().userData ?: run {
            ComboLog.w("scan code opened without a signed-in user")
            return
        }
        // A copy is posted so uid and token are never added to rawData.
        val body = HashMap<String, Any?>(rawData)
        body["uid"] = user.openId
        body["token"] = user.token
        ComboNetClient.default().requestWithUrlId("qrConfirm").withRequestConfig {
            it.post(body)
            ComboNetClient.fullCommonHeader(it)
        }.enqueue(object : ComboResponseCallback<Any>() {
            override fun onSuccess(data: Any?) {
                ComboLog.i("scan code confirmed: $data")
            }

            override fun onFailure(errCode: Int, throwable: Throwable) {
                ComboLog.w("scan code confirm failed|$errCode|${throwable.message}")
            }
        })
    }

    companion object {
        val instance = QRManager()
    }
}
