/*
 * Parses each message the page posts, looks up the bridge by method name and runs a fresh clone of
 * it with the payload and the callback name.
 */
package com.torvinor.support.basewebview.js

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.torvinor.framework.utils.ComboLog
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONException
import org.json.JSONObject

/**
 * The page's entry to the SDK: `postMessage('{"method":…,"payload":{…},"callback":"fn"}')`.
 */
class ComboJsInterface(
    private val webView: WebView,
    private val webviewType: WebviewType?,
    private val webviewName: String?
) {
    private val bridges: Map<String, BaseBridge> = mapOf(
        "getHttpHeader" to GetHttpHeaderBridge(),
        "getMemory" to GetMemoryBridge()
    )

    /**
     * WebView calls this on its own background thread, not on the main thread.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        val json = try {
            JSONObject(message)
        } catch (e: JSONException) {
            ComboLog.w("JS message is not JSON: $message", e)
            return
        }
        // A missing method gives an empty string, which matches no bridge and is logged.
        val method = json.optString("method")
        val bridge = bridges[method]
        if (bridge == null) {
            ComboLog.w("Unknown JS method: $method")
            return
        }
        // A missing or JSON null callback gives null; any other value is read as text.
        val callback = if (json.isNull("callback")) null else json.optString("callback")
        bridge.clone().invoke(webView, json.optJSONObject("payload"), callback, webviewType, webviewName)
    }
}
