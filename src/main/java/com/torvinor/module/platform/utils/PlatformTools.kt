/*
 * Builds the shared platform header map and sends report maps through ComboNetClient. The report
 * request is queued, not awaited, so the report call returns before sending finishes.
 */
package com.torvinor.module.platform.utils

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.torvinor.framework.utils.ComboLog

object PlatformTools {

    @JvmStatic
    fun getPlatformHeader(): MutableMap<String, String> = HashMap(ComboNetClient.getHttpHeader())

    /**
     * The one report sink: posts the map to the log report url. The request itself is not
     * reported again, and a failed report is only logged.
     */
    @JvmStatic
    fun kibanaReport(data: Map<String, Any>) {
        // The map is the POST body for the url registered under "logReport".
        ComboNetClient.default().requestWithUrlId("logReport").withRequestConfig {
            it.post(data)
            it.header("skip_report", "true")
            ComboNetClient.fullCommonHeader(it)
        }.enqueue(object : ComboResponseCallback<Any>() {
            override fun onSuccess(data: Any?) {
            }

            override fun onFailure(errCode: Int, throwable: Throwable) {
                ComboLog.w("kibana report failed|$errCode|${throwable.message}")
            }
        })
    }
}
