/*
 * Interface for bridges the page can call. ComboJsInterface keeps one instance per method name and
 * runs each call on a clone of it.
 */
package com.torvinor.support.basewebview.js

import android.webkit.WebView
import com.torvinor.support.basewebview.h5log.WebviewType
import org.json.JSONObject

/**
 * A call the page makes through the JS interface. Each call runs on a clone of a kept bridge.
 */
interface BaseBridge : Cloneable {

    fun invoke(
        webView: WebView?,
        data: JSONObject?,
        callback: String?,
        webviewType: WebviewType?,
        webviewName: String?
    )

    // A fresh instance of the bridge's own class, made through its no-arg constructor.
    public override fun clone(): BaseBridge {
        // A bridge class without a no-arg constructor fails here with a reflection exception.
        // Field values of the kept instance are not carried over to the clone.
        return javaClass.getDeclaredConstructor().newInstance()
    }
}
