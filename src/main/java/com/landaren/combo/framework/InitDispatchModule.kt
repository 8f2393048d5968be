/*
 * Passes the init values from MHYCombo.init to SDKInfo and the agreement handler. Each env change
 * also reloads the box config. The language goes to the channel as well when one is loaded.
 */
package com.landaren.combo.framework

import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IInitDispatchModule
import com.torvinor.module.ua.UserAgreementHandler

/**
 * Hands the init values of MHYCombo.init to SDKInfo, the user agreement module and the channel,
 * then loads the box config for the new env.
 */
class InitDispatchModule : IInitDispatchModule {

    override fun setEnvironmentForInit(env: String) {
        // The env text must be a decimal integer; otherwise NumberFormatException is thrown before
        // anything is set.
        SDKInfo.setEnv(env.toInt())
        applyEnv(env)
    }

    override fun setEnvironmentAndGameBizForInit(env: Int, gameBiz: String) {
        // Game biz is stored before the env, so SDKInfo already has both when the reload starts.
        SDKInfo.setGameBiz(gameBiz)
        SDKInfo.setEnv(env)
        applyEnv(env.toString())
    }

    private fun applyEnv(env: String) {
        UserAgreementHandler.instance.setEnv(env)
        ConfigCenter.prodConfig().load()
    }

    override fun setLanguageForInit(lang: String) {
        SDKInfo.setLanguage(lang)
        UserAgreementHandler.instance.setLanguage(lang)
        // The channel hears the language only when one is loaded.
        ComboInternal.accountChannelInternal()?.setLanguage(lang)
    }
}
