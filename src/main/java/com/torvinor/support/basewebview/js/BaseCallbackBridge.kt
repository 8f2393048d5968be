/*
 * Builds the reply a page receives after it calls a native bridge. callback packs a result code, a
 * message and a data map into a JSON object, then runs that object in the WebView as a call to the
 * page's named JavaScript function. checkData turns the map into the nested data object, and
 * subclasses call callback from their invoke methods. Each method first asks m__m whether its
 * index is redirected; if so, it passes its arguments to invocationDispatch and skips its own
 * body.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewType
import com.miHoYo.support.utils.LogUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONException
import org.json.JSONObject

abstract class BaseCallbackBridge : BaseBridge {

    @Throws(JSONException::class)
    fun callback(
        webView: WebView?,
        callback: String?,
        code: Int,
        msg: String?,
        data: Map<String, *>?,
        webviewType: WebviewType?,
        webviewName: String?
    ) {
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, webView, callback, code, msg, data, webviewType, webviewName)
            return
        }
        // For callback "cb", code 0, a null msg and an empty map, the script run is
        // cb({"retcode":0,"message":"","data":{}}).
        val json = JSONObject()
        json.put("retcode", code)
        json.put("message", if (msg.isNullOrEmpty()) "" else msg)
        json.put("data", checkData(data))
        // With a null webView the JSON is still built, but nothing reaches the page.
        if (webView != null) {
            // Posting to the view runs evaluateJavascript on its UI thread, whatever thread
            // callback was called from.
            webView.post(Runnable {
                if (m__m?.isRedirect(3) == true) {
                    m__m?.invocationDispatch(3, null, callback, json, webView)
                    return@Runnable
                }
                val script = "$callback($json)"
                LogUtils.d("callback script：$script")
                webView.evaluateJavascript(script, null)
            })
        }
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): BaseBridge {
        if (m__m?.isRedirect(2) == true) {
            return m__m?.invocationDispatch(2, this, *ArrayHelper.EMPTY) as BaseBridge
        }
        return super.clone()
    }

    // Null values are sent to the page as empty strings
    @Throws(JSONException::class)
    private fun checkData(data: Map<String, *>?): JSONObject {
        if (m__m?.isRedirect(1) == true) {
            return m__m?.invocationDispatch(1, this, data) as JSONObject
        }
        val json = JSONObject()
        if (data != null) {
            for (name in data.keys) {
                if (data[name] == null) {
                    json.put(name, "")
                    continue
                }
                json.put(name, data[name])
            }
        }
        return json
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
