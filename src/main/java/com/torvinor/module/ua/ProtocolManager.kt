/*
 * Both flows share start; showAgreement passes it an empty block.
 */
package com.torvinor.module.ua

import android.content.Intent
import com.torvinor.openapi.ComboApplication

/**
 * Opens the agreement page for the mainland flow.
 */
object ProtocolManager {

    fun showAgreement(uid: String?, token: String?, updated: Boolean) {
        start(uid, token, updated) {}
    }

    /**
     * Starts the agreement page with the extras every flow gives, plus the flow's own.
     */
    internal fun start(uid: String?, token: String?, updated: Boolean, extras: Intent.() -> Unit) {
        val context = ComboApplication.getContext()
        val intent = Intent(context, UserAgreementActivity::class.java)
        // Required because the start uses the application context rather than an Activity, and
        // Android refuses such a start without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(UserAgreementActivity.EXTRA_UID, uid)
        intent.putExtra(UserAgreementActivity.EXTRA_TOKEN, token)
        intent.putExtra(UserAgreementActivity.EXTRA_UPDATED, updated)
        // Runs after the common extras, so a flow's extra with the same key replaces the common
        // one.
        intent.extras()
        context.startActivity(intent)
    }
}
