package com.torvinor.module.ua

import android.content.Intent
import com.google.gson.Gson
import com.torvinor.module.ua.data.MarketingAgreementEntity
import com.torvinor.openapi.ComboApplication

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
        val context = ComboApplication.getContext()
        val intent = Intent(context, UserAgreementActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(UserAgreementActivity.EXTRA_UID, uid)
        intent.putExtra(UserAgreementActivity.EXTRA_TOKEN, token)
        intent.putExtra(UserAgreementActivity.EXTRA_SHOW, show)
        intent.putExtra(UserAgreementActivity.EXTRA_UPDATED, updated)
        if (marketing != null) {
            intent.putExtra(UserAgreementActivity.EXTRA_MARKETING, Gson().toJson(marketing))
        }
        context.startActivity(intent)
    }
}
