package com.torvinor.module.ua

import android.content.Intent
import com.torvinor.openapi.ComboApplication

/**
 * Opens the agreement page for the mainland flow.
 */
object ProtocolManager {

    fun showAgreement(uid: String?, token: String?, updated: Boolean) {
        val context = ComboApplication.getContext()
        val intent = Intent(context, UserAgreementActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(UserAgreementActivity.EXTRA_UID, uid)
        intent.putExtra(UserAgreementActivity.EXTRA_TOKEN, token)
        intent.putExtra(UserAgreementActivity.EXTRA_UPDATED, updated)
        context.startActivity(intent)
    }
}
