/*
 * Reports memory figures to a page. invoke reads the remaining Java heap and device RAM, pairs
 * them with the starting values kept in AutoTestConfig, and returns them through the inherited
 * callback with code 0. A null WebView or any Throwable yields code -1 with the same five keys all
 * set to 0, so the data always has one shape. After that, the call is logged on the main looper
 * with the page's URLs.
 */
package com.torvinor.support.basewebview.js

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.torvinor.support.basewebview.autotest.AutoTestConfig
import com.torvinor.support.basewebview.h5log.WebviewH5Log
import com.torvinor.support.basewebview.h5log.WebviewType
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.utilities.XDeviceUtils
import org.json.JSONException
import org.json.JSONObject

class GetMemoryBridge : BaseCallbackBridge() {
    @Throws(JSONException::class)
    override fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(
                0,
                this,
                webView,
                data,
                callback,
                webviewType,
                webviewName
            )
            return
        }
        // With no callback name, nothing is sent to the page, but the log step below still runs.
        callback?.let { callbackMethodName ->
            try {
                // callback only posts when the view is non-null, so this reply is built but not
                // delivered. The return inside the inline let leaves invoke itself, so the log
                // post below is skipped too.
                if (webView == null) {
                    this.callback(
                        webView,
                        callbackMethodName,
                        -1,
                        "webview is null",
                        mutableMapOf(
                            "availableJavaHeapMemory" to 0,
                            "availableMemory" to 0,
                            "beginMemory" to 0,
                            "beginJavaHeapMemory" to 0,
                            "beginTime" to 0
                        ),
                        webviewType,
                        webviewName
                    )
                    return
                } else {
                    // Remaining memory in MB; negative readings count as 0
                    val availableJavaHeapMemory =
                        XDeviceUtils.getJavaHeapMemRemaining()
                            .let { if (it < 0L) 0L else it }
                            .let { it / AutoTestConfig.MB }
                    // The RAM reading needs the view's context. As with the heap value, a negative
                    // reading becomes 0, and the Long division by AutoTestConfig.MB drops any
                    // remainder.
                    val availableMemory =
                        XDeviceUtils.getRamSpaceRemaining(webView.context)
                            .let { if (it < 0L) 0L else it }
                            .let { it / AutoTestConfig.MB }
                    // The begin values are passed as stored, without the clamping or division
                    // applied to the current readings.
                    val resData = mutableMapOf<String, Any>(
                        "availableJavaHeapMemory" to availableJavaHeapMemory,
                        "availableMemory" to availableMemory,
                        "beginMemory" to AutoTestConfig.beginMemory,
                        "beginJavaHeapMemory" to AutoTestConfig.beginJavaHeapMemory,
                        "beginTime" to AutoTestConfig.beginTime
                    )
                    this.callback(
                        webView,
                        callbackMethodName,
                        0,
                        "",
                        resData,
                        webviewType,
                        webviewName
                    )
                }
            } catch (e: Throwable) {
                // Catching Throwable also covers errors from the device readings. e.message may be
                // null, which callback sends as an empty message.
                this.callback(
                    webView,
                    callbackMethodName,
                    -1,
                    e.message,
                    mutableMapOf(
                        "availableJavaHeapMemory" to 0,
                        "availableMemory" to 0,
                        "beginMemory" to 0,
                        "beginJavaHeapMemory" to 0,
                        "beginTime" to 0
                    ),
                    webviewType,
                    webviewName
                )
            }
        }
        Handler(Looper.getMainLooper()).post {
            if (m__m?.isRedirect(1) == true) {
                m__m?.invocationDispatch(1, null, webView, callback)
                return@post
            }
            WebviewH5Log.jsReport(
                "GetMemoryBridge",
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
