/*
 * Holds the combo login steps. comboLoginVerify posts the channel's token to the "loginVerify" url
 * and stores the user it gets back in SDKData before calling back. A reply without a user or a
 * network failure both go to onFailed. The two init methods only log tracker events, and
 * checkNotification runs its block at once.
 */
package com.landaren.combo.account

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.trace.FrameworkTracker
import com.torvinor.module.platform.PlatformApiServer
import com.torvinor.module.platform.data.SDKData
import org.json.JSONObject

object ComboLoginManager {

    interface IComboLoginCallback {
        fun onSuccess(verifyEntity: PlatformApiServer.LoginVerifyEntity)
        fun onCanceled()
        fun onFailed(code: Int, message: String)
    }

    /**
     * Sends the channel's token to the combo server; the user it signs in is kept in SDKData.
     */
    fun comboLoginVerify(token: JSONObject, callback: IComboLoginCallback) {
        // The channel token goes in as a nested JSON object under "data", beside the channel id,
        // app id and device id.
        val body = hashMapOf<String, Any?>(
            "channel_id" to SDKInfo.channelId,
            "app_id" to SDKInfo.envInfo.appId,
            "device" to SDKInfo.deviceId(),
            "data" to token
        )
        // The block returns the config from fullCommonHeader, so the body set by post and the
        // common headers both end up on the request.
        ComboNetClient.default().requestWithUrlId("loginVerify").withRequestConfig {
            it.post(body)
            ComboNetClient.fullCommonHeader(it)
        }.enqueue(object : ComboResponseCallback<PlatformApiServer.LoginVerifyEntity>() {
            override fun onSuccess(data: PlatformApiServer.LoginVerifyEntity?) {
                // A null reply or an empty open id fails with -1 and leaves the stored user
                // unchanged.
                if (data == null || data.openId.isEmpty()) {
                    callback.onFailed(-1, "login verify answered no user")
                    return
                }
                // The user is replaced before the callback runs, so the callback's code already
                // reads the new open id and token; a null or empty data string becomes an empty
                // JSONObject.
                SDKData.getInstance().userData = SDKData.UserData(
                    data.openId,
                    data.comboToken,
                    if (data.data.isNullOrEmpty()) JSONObject() else JSONObject(data.data!!)
                )
                callback.onSuccess(data)
            }

            override fun onFailure(errCode: Int, throwable: Throwable) {
                // A throwable without a message is reported as the text "null".
                callback.onFailed(errCode, throwable.message.toString())
            }
        })
    }

    fun gameInitStart() {
        FrameworkTracker.log(FrameworkTracker.GAME_INIT_START)
    }

    fun gameInitSuccess() {
        FrameworkTracker.log(FrameworkTracker.GAME_INIT_SUCCESS)
    }

    /**
     * Runs block once the init notices are handled; notices come from the notice module, which
     * this build does not ship, so there are none to show first.
     */
    fun checkNotification(block: () -> Unit) {
        block()
    }
}
