/*
 * Implemented by UAModule, which registers the callback given to each of the four show calls for
 * both result and page-closing notices. hide and setEnable take no callback.
 */
package com.landaren.combo.interf

/**
 * The user agreement module a game calls (module "ua").
 */
interface IUAModule {

    interface IUACallback {
        fun onSkip(message: String)

        fun onShown()

        fun onAccept()

        fun onRefuse()

        fun onActivityFinish(isAccepted: Boolean)
    }

    fun showUserAgreement(callback: IUACallback)

    fun showUserAgreementWithParams(params: String?, callback: IUACallback)

    fun showUserAgreementWithParamsV2(params: String?, callback: IUACallback)

    fun showWithToken(params: String?, callback: IUACallback)

    fun hide()

    fun setEnable(enable: Boolean)
}
