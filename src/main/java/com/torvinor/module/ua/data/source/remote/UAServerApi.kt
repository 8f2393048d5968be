/*
 * Sends the agreement requests. Each call builds a body map and posts it by URL id through the
 * default ComboNetClient with the full common header. Requests are enqueued, so results reach the
 * callback asynchronously.
 */
package com.torvinor.module.ua.data.source.remote

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.torvinor.module.ua.UAContext
import com.torvinor.module.ua.data.MarketingAgreementInfoEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity

object UAServerApi {

    fun compareProtocolVersion(
        major: Long,
        minimum: Long,
        callback: ComboResponseCallback<UserAgreementInfoEntity>
    ) {
        // App id and language are read from UAContext at call time, so they follow the latest
        // init.
        val body = mapOf<String, Any?>(
            "app_id" to UAContext.getAppId(),
            "language" to UAContext.getLanguage(),
            "major" to major,
            "minimum" to minimum
        )
        post("uaCompare", body, callback)
    }

    fun getAgreementInfo(
        uid: String?,
        token: String,
        countryCode: String,
        callback: ComboResponseCallback<MarketingAgreementInfoEntity>
    ) {
        // A null uid is still put in the map, as a null value.
        val body = mapOf<String, Any?>(
            "uid" to uid,
            "token" to token,
            "country_code" to countryCode
        )
        post("marketingAgreementInfo", body, callback)
    }

    /**
     * params are posted exactly as given, with no fields added.
     */
    fun operateAgreement(params: Map<String, String>, callback: ComboResponseCallback<Any>) {
        post("marketingAgreementOperate", params, callback)
    }

    private fun <T> post(urlId: String, body: Map<String, Any?>, callback: ComboResponseCallback<T>) {
        ComboNetClient.default().requestWithUrlId(urlId)
            .withRequestConfig {
                it.post(body)
                ComboNetClient.fullCommonHeader(it)
            }
            .enqueue(callback)
    }
}
