/*
 * Keeps the agreement page domain for the current env and builds the page address from it, so
 * setEnv has to run before agreementPageUrl returns a usable address.
 */
package com.torvinor.module.ua.constants

import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog

/**
 * The agreement page domain of the env that was set. It is read from the settings' `envs`
 * directly, because ConfigCenter only takes the env after this.
 */
object UADomain {
    @Volatile
    private var uaDomain: String = ""

    fun setEnv(env: Int, gameBiz: String) {
        val envJson = SDKInfo.settings().optJSONObject("envs")?.optJSONObject(env.toString())
        val domain = envJson?.optString("ua_domain").orEmpty()
        // A missing env entry or ua_domain leaves the earlier domain in place.
        if (domain.isEmpty()) {
            ComboLog.w("No ua domain for env $env (game biz $gameBiz), keeping $uaDomain")
            return
        }
        // Adds a trailing slash when there is none, so a/b and a/b/ both give a/b/index.html.
        uaDomain = if (domain.endsWith("/")) domain else "$domain/"
    }

    fun agreementPageUrl(): String = uaDomain + "index.html"
}
