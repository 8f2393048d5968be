/*
 * Answers a page's request for the native HTTP headers. It copies the network client's headers,
 * adds the game biz value and a JSON content type, and returns them through the inherited
 * callback. It then logs the call twice: once with the headers, and once on the main thread with
 * the page's URLs.
 */
package com.torvinor.support.basewebview.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONException
import org.json.JSONObject

class GetHttpHeaderBridge : BaseCallbackBridge() {

    @Throws(JSONException::class)
    override fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, webView, data, callback, webviewType, webviewName)
            return
        }
        // toMutableMap makes a new map, so adding the two keys leaves the client's own headers
        // unchanged; a key the client already sends is overwritten here.
        val headers = ComboNetClient.getHttpHeader().toMutableMap()
        headers["x-rpc-game_biz"] = SDKInfo.gameBiz()
        headers["Content-Type"] = "application/json"
        callback(webView, callback, 0, "", headers, webviewType, webviewName)
        val map = HashMap<String, Any>()
        map["http_header"] = JSONHelper.toJSONString(headers)
        WebviewH5Log.h5Report(
            "webview_js_call_combo_get_http_header_callback",
            webviewName,
            map,
            webviewType
        )
        // The view's url and originalUrl are read on the main looper, where WebView methods are
        // expected to run.
        Handler(Looper.getMainLooper()).post {
            if (m__m?.isRedirect(1) == true) {
                m__m?.invocationDispatch(1, null, webView, callback)
                return@post
            }
            WebviewH5Log.jsReport(
                "GetHttpHeaderBridge",
                webView?.url,
                webView?.originalUrl,
                callback
            )
        }
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
