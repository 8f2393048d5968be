package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/**
 * The compare reply: whether the sent version differs from the server's, and the server's one.
 */
data class UserAgreementInfoEntity(
    @SerializedName("modified")
    var modified: Boolean = false,
    @SerializedName("user_agreement")
    var userAgreement: UserAgreementEntity = UserAgreementEntity()
)
