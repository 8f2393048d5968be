/*
 * Declares the anti-addiction check, answered with a JSON object or an error code with its
 * exception, and the interval value a channel gives for it.
 */
package com.landaren.combo.account

import com.landaren.combo.interf.IChannelModule
import org.json.JSONObject

/**
 * A CN channel's account module: the channel's anti-addiction data on top of IChannelModule.
 */
interface ICNChannelModule : IChannelModule {
    interface IAntiAddictionCallback {
        fun onSuccess(json: JSONObject)
        fun onFailed(errorCode: Int, e: Exception)
    }

    fun checkAntiAddiction(callback: IAntiAddictionCallback)

    fun antiAddictionIntervalTime(): Long
}
