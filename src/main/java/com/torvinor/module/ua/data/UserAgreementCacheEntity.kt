package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/**
 * The stored agreement state: the last known versions, needShow (1 show, -1 hide, 0 not decided)
 * and whether the page is shown for an update.
 */
data class UserAgreementCacheEntity(
    @SerializedName("major")
    var major: Long = 0L,
    @SerializedName("minimum")
    var minimum: Long = 0L,
    @SerializedName("need_show")
    var needShow: Int = 0,
    @SerializedName("is_update")
    var isUpdate: Boolean = false
)
