/*
 * Gson model of the server's agreement version for one app and language, given as major and
 * minimum numbers.
 */
package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

data class UserAgreementEntity(
    @SerializedName("app_id")
    var appid: Long = 0L,
    @SerializedName("language")
    var language: String = "",
    @SerializedName("major")
    var major: Long = 0L,
    @SerializedName("minimum")
    var minimum: Long = 0L
)
