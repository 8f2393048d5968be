/*
 * Gson model of the marketing info reply; both the list and its entries may be null.
 */
package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

data class MarketingAgreementInfoEntity(
    @SerializedName("agreements")
    var marketingAgreementEntities: List<MarketingAgreementEntity?>? = null
)
