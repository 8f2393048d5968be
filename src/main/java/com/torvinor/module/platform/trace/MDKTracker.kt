/*
 * The first helper copies the optional info, then sets type and enable_event over it; a null info
 * sends only those two keys. tracePay sends stage and step under "pay_trace".
 */
package com.torvinor.module.platform.trace

import com.torvinor.module.platform.utils.PlatformTools

object MDKTracker {

    fun trackAppsFlyerReport(enableEvent: Int, info: HashMap<String, Any>? = null) {
        val data = HashMap<String, Any>(info.orEmpty())
        data["type"] = "appsflyer"
        data["enable_event"] = enableEvent
        PlatformTools.kibanaReport(data)
    }

    fun tracePay(stage: Int, step: Int) {
        PlatformTools.kibanaReport(hashMapOf("type" to "pay_trace", "stage" to stage, "step" to step))
    }
}
