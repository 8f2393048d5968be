/*
 * Attribution module that starts AppsFlyer from inside the block passed to the box config check.
 * After each start it writes a flag to private prefs, and isFirstActive reads that flag back.
 */
package com.landaren.combo.attribution.appsFlyer

import android.content.Context
import com.appsflyer.AppsFlyerLib
import com.landaren.combo.attribution.appsFlyer.combo.box.BoxConfigHandler
import com.landaren.combo.attribution.appsFlyer.utils.AppsFlyerLogUtil
import com.landaren.combo.interf.IAttributionModule
import com.torvinor.openapi.ComboApplication

/**
 * The attribution module: starts AppsFlyer when the box config enables it.
 */
object AppsFlyerHandler : IAttributionModule {
    private const val PREFS = "combo_appsflyer"
    private const val KEY_STARTED = "started"

    fun start(context: Context) {
        BoxConfigHandler.analyzeComboBoxConfig {
            AppsFlyerLib.getInstance().start(context)
            // The flag is written only after start returns and persists across launches, so from
            // then on isFirstActive is false.
            prefs().edit().putBoolean(KEY_STARTED, true).apply()
            AppsFlyerLogUtil.i("AppsFlyer started", "appsflyer_start")
        }
    }

    /**
     * True until AppsFlyer has been started once on this install.
     */
    fun isFirstActive(): Boolean = !prefs().getBoolean(KEY_STARTED, false)

    private fun prefs() = ComboApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
