/*
 * Reads the webview_track switch from the production box config.
 */
package com.torvinor.support.basewebview.track

import com.landaren.combo.config.ConfigCenter

object WebViewTracker {

    /** True when the box config turns on `webview_track`. */
    fun enableTrack(): Boolean {
        // toString lets either a boolean true or the string true turn it on; an absent key means
        // off.
        return ConfigCenter.prodConfig().config["webview_track"]?.toString() == "true"
    }
}
