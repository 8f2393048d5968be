/*
 * Shows a short toast on the game activity, posted to its UI thread.
 */
package com.landaren.combo.channel.plugin

import android.widget.Toast

object ChannelToast {
    fun showText(text: String) {
        val activity = AppConfig.gameActivity()
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_SHORT).show() }
    }
}
