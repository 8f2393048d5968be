/*
 * Prefixes AppsFlyer messages for ComboLog; i also brackets the tag, giving
 * "[AppsFlyer][appsflyer_start] AppsFlyer started".
 */
package com.landaren.combo.attribution.appsFlyer.utils

import com.torvinor.framework.utils.ComboLog

object AppsFlyerLogUtil {
    private const val PREFIX = "[AppsFlyer]"

    fun i(msg: String, tag: String) {
        ComboLog.i("$PREFIX[$tag] $msg")
    }

    fun d(msg: String) {
        ComboLog.d("$PREFIX $msg")
    }

    fun e(msg: String) {
        ComboLog.e("$PREFIX $msg")
    }
}
