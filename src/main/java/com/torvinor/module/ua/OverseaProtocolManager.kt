/*
 * Passes ProtocolManager.start a block that adds the show flag and, when marketing is non-null,
 * that entity as JSON from a new Gson. A null marketing leaves the extra out entirely.
 */
package com.torvinor.module.ua

import com.google.gson.Gson
import com.torvinor.module.ua.data.MarketingAgreementEntity

/**
 * Opens the agreement page for the oversea flow, with the marketing agreement when there is one.
 */
object OverseaProtocolManager {

    fun showAgreement(
        uid: String?,
        token: String?,
        show: Boolean,
        updated: Boolean,
        marketing: MarketingAgreementEntity?
    ) {
        ProtocolManager.start(uid, token, updated) {
            putExtra(UserAgreementActivity.EXTRA_SHOW, show)
            if (marketing != null) {
                putExtra(UserAgreementActivity.EXTRA_MARKETING, Gson().toJson(marketing))
            }
        }
    }
}
