/*
 * Each of the four show calls registers the game's callback in both CallbackManager lists, then
 * hands the call and the callback to the shared UserAgreementHandler. Registration skips an equal
 * callback already held, so showing again with the same one adds no duplicate, and nothing here
 * removes callbacks. hide and setEnable pass straight through without registering.
 */
package com.torvinor.module.ua

import com.landaren.combo.interf.IUAModule

/**
 * Module "ua": keeps the game's callback and hands each call on to the handler.
 */
class UAModule : IUAModule {

    override fun showUserAgreement(callback: IUAModule.IUACallback) {
        register(callback)
        UserAgreementHandler.instance.showUserAgreement(callback)
    }

    override fun showUserAgreementWithParams(params: String?, callback: IUAModule.IUACallback) {
        register(callback)
        UserAgreementHandler.instance.showUserAgreementWithParams(params, callback)
    }

    override fun showUserAgreementWithParamsV2(params: String?, callback: IUAModule.IUACallback) {
        register(callback)
        UserAgreementHandler.instance.showUserAgreementWithParamsV2(params, callback)
    }

    override fun showWithToken(params: String?, callback: IUAModule.IUACallback) {
        register(callback)
        UserAgreementHandler.instance.showWithToken(params, callback)
    }

    override fun hide() {
        UserAgreementHandler.instance.hide()
    }

    override fun setEnable(enable: Boolean) {
        UserAgreementHandler.instance.setEnable(enable)
    }

    private fun register(callback: IUAModule.IUACallback) {
        CallbackManager.registerCallback(callback)
        // Also added to the page-closing list, so onActivityFinish notices reach this callback as
        // well.
        CallbackManager.registerActivityFinishCallback(callback)
    }
}
