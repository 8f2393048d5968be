/*
 * Lets channel plug-ins read the settings' "channel" table, the channel id and the signed-in
 * user's open id and token, with empty strings when nobody is signed in.
 */
package com.landaren.combo.channel.plugin

import com.landaren.combo.info.SDKInfo
import com.torvinor.module.platform.data.SDKData

/**
 * What a channel plug-in reads of the settings and of the signed-in user.
 */
object ComboConfig {

    /**
     * A value of the settings' "channel" table as text, or null when it is absent.
     */
    @JvmStatic
    fun getChannelValue(key: String): String? {
        val channel = SDKInfo.settings().optJSONObject("channel") ?: return null
        // Any JSON value is turned to text, so the number 1 gives "1" and the boolean true gives
        // "true".
        return if (channel.has(key)) channel.get(key).toString() else null
    }

    @JvmStatic
    fun getChannelId(): Int = SDKInfo.channelId

    @JvmStatic
    fun getOpenId(): String = SDKData.getInstance().userData?.openId ?: ""

    @JvmStatic
    fun getToken(): String = SDKData.getInstance().userData?.token ?: ""

    /**
     * True only when the value's text is exactly "true", which fits a JSON true or the string
     * "true"; "TRUE" or "1" give false.
     */
    @JvmStatic
    fun getDisableYSDKGuard(): Boolean = getChannelValue("disable_ysdk_guard") == "true"
}
