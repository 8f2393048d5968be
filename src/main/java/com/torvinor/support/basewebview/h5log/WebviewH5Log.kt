/*
 * Builds flat maps describing WebView events and JS bridge calls and sends each one through
 * PlatformTools.kibanaReport.
 */
package com.torvinor.support.basewebview.h5log

import com.torvinor.module.platform.utils.PlatformTools
import org.json.JSONObject

/**
 * Reports of what happens in the SDK's WebViews.
 */
object WebviewH5Log {

    fun h5Report(event: String, webviewName: String?, data: Map<String, Any>, type: WebviewType?) {
        val map = HashMap<String, Any>()
        map["event"] = event
        // Null names and URLs become empty strings and a null type becomes -1, so every key is
        // always present.
        map["webview_name"] = webviewName ?: ""
        map["webview_type"] = type?.value ?: -1
        // The data map is sent as one JSON string, not as nested keys.
        map["data"] = JSONObject(data).toString()
        PlatformTools.kibanaReport(map)
    }

    fun jsReport(bridge: String, url: String?, originalUrl: String?, callback: String?) {
        val map = HashMap<String, Any>()
        map["event"] = "webview_js_bridge_call"
        map["bridge"] = bridge
        map["url"] = url ?: ""
        map["original_url"] = originalUrl ?: ""
        map["callback"] = callback ?: ""
        PlatformTools.kibanaReport(map)
    }
}
