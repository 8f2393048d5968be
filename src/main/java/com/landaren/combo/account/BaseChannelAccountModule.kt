/*
 * Gives channel account modules the signed-in user's open id and token from SDKData, or empty
 * strings without a user, and the scan login's raw data.
 */
package com.landaren.combo.account

import com.landaren.combo.interf.IAccountModule
import com.torvinor.module.platform.data.SDKData

abstract class BaseChannelAccountModule : ICNChannelModule {

    override fun getLoginData(): IAccountModule.LoginData {
        val user = SDKData.getInstance().userData
        return IAccountModule.LoginData(user?.openId ?: "", user?.token ?: "")
    }

    override fun getQrCodeRawData(): HashMap<String, Any> = QRManager.instance.rawData()
}
