/*
 * Setters for environment, given either as a string or as an int together with game biz, and for
 * language.
 */
package com.landaren.combo.interf

interface IInitDispatchModule {
    fun setEnvironmentForInit(env: String)
    fun setEnvironmentAndGameBizForInit(env: Int, gameBiz: String)
    fun setLanguageForInit(lang: String)
}
