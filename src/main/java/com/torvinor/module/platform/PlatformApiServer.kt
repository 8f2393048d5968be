/*
 * Gson fills LoginVerifyEntity from snake_case keys. data has no annotation, so it reads the key
 * "data", and absent keys keep the defaults.
 */
package com.torvinor.module.platform

import com.google.gson.annotations.SerializedName

object PlatformApiServer {

    /**
     * The combo server's answer to a login verify.
     */
    class LoginVerifyEntity {
        @SerializedName("open_id")
        var openId: String = ""

        @SerializedName("combo_token")
        var comboToken: String = ""

        @SerializedName("account_type")
        var accountType: Int = 0

        var data: String? = null
    }
}
