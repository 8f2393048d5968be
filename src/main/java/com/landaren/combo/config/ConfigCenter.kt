/*
 * Resolves the env's domains and API urls from the settings and owns the shared box config.
 * currentConfig picks the settings' default env on first use if setEnv was never called, and env()
 * and gameBiz() fall back to the SDKInfo values in the same way.
 */
package com.landaren.combo.config

import com.landaren.combo.info.SDKInfo

/**
 * The env's domains and urls from the settings, and the box config of the env and game biz.
 */
object ConfigCenter {

    class EnvConfig(val apiSDKDomain: String?, val uaDomain: String, val isOversea: Boolean) {
        /**
         * The domain and the settings' path of this url id.
         */
        fun url(id: String): String {
            // The url is the domain followed by the settings path for the id, so domain D and path
            // /p give D/p.
            val path = SDKInfo.settings().optJSONObject("urls")?.optString(id).orEmpty()
            require(path.isNotEmpty()) { "Unknown url id: $id" }
            return apiSDKDomain + path
        }
    }

    private var env: Int? = null
    private var gameBiz: String? = null
    private var current: EnvConfig? = null
    private val prodConfig = ComboProdConfig()

    /**
     * setEnv and currentConfig share the object's monitor, so the lazy default in currentConfig
     * cannot overlap an explicit setEnv.
     */
    @Synchronized
    fun setEnv(env: Int, gameBiz: String) {
        // An env missing from the settings' "envs" table throws IllegalArgumentException; missing
        // fields in a known env read as "" or false.
        val envJson = requireNotNull(SDKInfo.settings().optJSONObject("envs")?.optJSONObject(env.toString())) {
            "Unknown env: $env"
        }
        current = EnvConfig(envJson.optString("sdk_domain"), envJson.optString("ua_domain"), envJson.optBoolean("oversea"))
        this.env = env
        this.gameBiz = gameBiz
    }

    /**
     * Before any init, the settings' default env.
     */
    @Synchronized
    fun currentConfig(): EnvConfig {
        if (current == null) setEnv(SDKInfo.env(), SDKInfo.gameBiz())
        return current!!
    }

    fun env(): Int = env ?: SDKInfo.env()

    fun gameBiz(): String = gameBiz ?: SDKInfo.gameBiz()

    fun prodConfig(): ComboProdConfig = prodConfig
}
