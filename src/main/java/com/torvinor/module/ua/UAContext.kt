/*
 * Three volatile values with plain setters and getters, so a value set on one thread is seen by
 * readers on other threads. Each keeps its initial value until it is set.
 */
package com.torvinor.module.ua

/**
 * Environment, app id and language the agreement requests and page use.
 */
object UAContext {
    @Volatile
    private var env: Int = 0

    @Volatile
    private var appId: String = ""

    @Volatile
    private var language: String = ""

    fun setEnv(env: Int) {
        this.env = env
    }

    fun getEnv(): Int = env

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun getAppId(): String = appId

    fun setLanguage(language: String) {
        this.language = language
    }

    fun getLanguage(): String = language
}
