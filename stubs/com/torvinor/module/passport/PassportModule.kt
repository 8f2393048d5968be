// Stand-in for the passport service module, not the real one: it asks the server stand-in for a
// cookie token for the signed-in user.
package com.torvinor.module.passport

import com.google.gson.annotations.SerializedName
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.interf.IPassportPlatformInternal
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData

/**
 * Module "passport", built by the framework through the no-arg constructor.
 */
class PassportModule : IPassportPlatformInternal {

    /**
     * Calls back, on the network thread, with a fresh cookie token for the signed-in user. With no
     * signed-in user, or when the request fails, it only logs and [callback] never runs.
     */
    override fun refreshCookieTokenCloud(callback: (String) -> Unit) {
        val userData = SDKData.getInstance().userData
        val openId = userData?.openId
        if (userData == null || openId.isNullOrEmpty()) {
            ComboLog.w("refreshCookieTokenCloud: no signed-in user")
            return
        }
        val body = mapOf<String, Any?>("uid" to openId, "token" to userData.token)
        ComboNetClient.default()
            .requestWithUrlId("cookieToken")
            .withRequestConfig {
                it.post(body)
                it
            }
            .enqueue(object : ComboResponseCallback<CookieTokenEntity>() {
                override fun onSuccess(data: CookieTokenEntity?) {
                    val cookieToken = data?.cookieToken
                    if (cookieToken.isNullOrEmpty()) {
                        ComboLog.w("refreshCookieTokenCloud: reply carries no cookie_token")
                        return
                    }
                    callback(cookieToken)
                }

                override fun onFailure(errCode: Int, throwable: Throwable) {
                    ComboLog.w("refreshCookieTokenCloud failed, code $errCode", throwable)
                }
            })
    }

    class CookieTokenEntity {
        @SerializedName("cookie_token")
        var cookieToken: String? = ""
    }
}
