/*
 * Gson model of one marketing agreement offer, which the agreement activity parses from its intent
 * extra.
 */
package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

data class MarketingAgreementEntity(
    @SerializedName("agreement_id")
    var agreementId: Long = 0L,
    @SerializedName("agreement_version")
    var agreementVersion: Long = 0L,
    @SerializedName("reason")
    var reason: String? = null
)
