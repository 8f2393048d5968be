/*
 * Wraps the SDK's channel login and payment network calls behind static helpers that report back
 * through the nested callback interfaces. A combo login check goes to ComboLoginManager, and a
 * successful result is repackaged as a ComboLoginVerifyEntity. The deduct and order-check calls
 * post to a URL built from the configured API domain and the game biz. Receipt verification posts
 * a signed parameter map to the "channelCashierVerify" URL id. No mutable state is kept here;
 * config, SDKInfo and SDKData are read at call time, and every request completes asynchronously.
 */
package com.landaren.combo.channel.plugin

import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.PlatformApiServer
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.support.base.H
import com.miHoYo.support.utils.Tools
import com.landaren.combo.MHYCombo
import com.landaren.combo.account.ComboLoginManager
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.tracer.ComboTracker
import org.json.JSONObject

object ChannelNetRequest {

    /**
     * combo 账号登录校验
     * @param token combo account tokens
     * */
    @JvmStatic
    fun comboLoginVerify(
        token: JSONObject,
        comboVerifyCallBack: ComboVerifyCallBack
    ) {
        // Each of the three login outcomes is passed on to the matching method of
        // comboVerifyCallBack, with no change to codes or messages.
        ComboLoginManager.comboLoginVerify(token, object : ComboLoginManager.IComboLoginCallback {
            override fun onSuccess(verifyEntity: PlatformApiServer.LoginVerifyEntity) {
                // The channel side carries only the token's "openid" as its token, an empty uuid,
                // and is always marked as neither guest nor new account.
                val channelLoginEntity = ChannelLoginEntity(
                    token.optString("openid"),
                    "",
                    isGuest = false,
                    isNewAccount = false
                )
                // Builds the result from the verify fields plus the current device id, channel id
                // and app id. A null or empty data string gives an empty JSONObject; a non-empty
                // one must be valid JSON, or the JSONObject constructor throws JSONException.
                val data = verifyEntity.run {
                    ComboLoginVerifyEntity(
                        channelLoginEntity,
                        openId,
                        comboToken,
                        SDKInfo.deviceId(),
                        SDKInfo.channelId,
                        SDKInfo.envInfo.appId,
                        accountType,
                        if (!TextUtils.isEmpty(verifyEntity.data)) JSONObject(verifyEntity.data) else JSONObject()
                    )
                }
                comboVerifyCallBack.onSuccess(data)
            }

            override fun onCanceled() {
                comboVerifyCallBack.onCanceled()
            }

            override fun onFailed(code: Int, message: String) {
                comboVerifyCallBack.onFailed(code, message)
            }
        })
    }

    /**
     * 扣款
     * */
    @JvmStatic
    fun yybRequestDeductBalance(params: Map<String, Any?>, resultCallBack: DeductBalanceCallBack) {
        // Adds a "/" only when the domain lacks one, so domain "D/" and domain "D" with gameBiz
        // "g" both give "D/g/combo/cashier/cashier/deduct".
        val requestUrl =
            if (ConfigCenter.currentConfig().apiSDKDomain?.endsWith("/") == true) {
                ConfigCenter.currentConfig().apiSDKDomain + SDKInfo.gameBiz() + "/combo/cashier/cashier/deduct"
            } else {
                ConfigCenter.currentConfig().apiSDKDomain + "/" + SDKInfo.gameBiz() + "/combo/cashier/cashier/deduct"
            }
        // params is sent as the POST body, and the common headers are added. The lambda returns
        // whatever fullCommonHeader returns.
        ComboNetClient.default().requestUrl(requestUrl).withRequestConfig {
            it.post(params)
            ComboNetClient.fullCommonHeader(it)
        }.enqueue(object : ComboResponseCallback<Any>() {
            // The response body is only logged; any success response counts as a completed
            // deduction.
            override fun onSuccess(response: Any?) {
                ChannelLog.d("yybRequestDeductBalance onSuccess:${response.toString()}")
                // Both outcomes are posted to the game activity's UI thread, so resultCallBack
                // always runs there.
                AppConfig.gameActivity().runOnUiThread {
                    resultCallBack.onSuccess()
                }
            }

            override fun onFailure(errCode: Int, t: Throwable) {
                ChannelLog.d("yybRequestDeductBalance onFailure|${errCode}|${t.message}")
                AppConfig.gameActivity().runOnUiThread {
                    // If the throwable has no message, the caller receives the string "null".
                    resultCallBack.onFailed(errCode, t.message.toString())
                }
            }
        })
    }

    @JvmStatic
    fun viVoCheckOrderStatus(orderNo: String, resultCallBack: CheckOrderStatusCallBack) {
        // Without logged-in user data the check fails at once and no request is sent.
        val user = SDKData.getInstance().userData ?: run {
            resultCallBack.onFailed()
            return
        }
        val account = user.openId
        val token = user.token
        val uid = SDKData.getInstance().gameData.roleId
        val game = SDKInfo.gameBiz()
        val channelId = SDKInfo.channelId
        // The caller's identity goes in a nested "who" map, with the channel id sent as a string.
        val who = HashMap<String, Any?>()
        who["account"] = account
        who["token"] = token
        who["channel_id"] = channelId.toString()
        val params = HashMap<String, Any?>()
        params["order_no"] = orderNo
        params["who"] = who
        params["game"] = game
        params["uid"] = uid
        params["region"] = SDKData.getInstance().gameData.serverId
        // Same slash rule as in yybRequestDeductBalance, ending in "checkOrder".
        val requestUrl =
            if (ConfigCenter.currentConfig().apiSDKDomain?.endsWith("/") == true) {
                ConfigCenter.currentConfig().apiSDKDomain + SDKInfo.gameBiz() + "/combo/cashier/cashier/checkOrder"
            } else {
                ConfigCenter.currentConfig().apiSDKDomain + "/" + SDKInfo.gameBiz() + "/combo/cashier/cashier/checkOrder"
            }
        ComboNetClient.default().requestUrl(requestUrl).withRequestConfig {
            it.post(params)
            ComboNetClient.fullCommonHeader(it)
        }.enqueue(object : ComboResponseCallback<Map<String, Any?>>() {
            override fun onSuccess(response: Map<String, Any?>?) {
                ChannelLog.d("viVoCheckOrderStatus onSuccess:${response.toString()}")
                // A null response gives a null code, and the cast then throws. Any Number works,
                // so a status parsed as 906.0 becomes 906.
                val code: Any? = response?.get("status")
                // A missing or non-numeric status fails the check.
                val intValue = try {
                    (code as Number).toInt()
                } catch (e: Exception) {
                    // Returns from onSuccess so that the status switch below is skipped.
                    resultCallBack.onFailed()
                    return
                }
                ChannelLog.d(" viVoCheckOrderStatus get order status success. code = ${intValue}")
                // only these order statuses count as a successful payment
                when (intValue) {
                    3,
                    906,
                    900 -> {
                        resultCallBack.onSuccess()
                    }
                    else -> resultCallBack.onFailed()
                }
            }

            // The error code and message are only logged, because
            // CheckOrderStatusCallBack.onFailed takes no arguments.
            override fun onFailure(errCode: Int, t: Throwable) {
                ChannelLog.d("viVoCheckOrderStatus onFailure|${errCode}|${t.message}")
                resultCallBack.onFailed()
            }
        })

    }

    @JvmStatic
    fun iapVerify(
        receipt: String,
        receiptSign: String,
        resultCallback: IapVerifyCallback
    ) {
        // The signature is computed over the five fields set so far. pay_plat is added afterwards,
        // so it is not covered by the sign value.
        val param = HashMap<String, Any?>()
        param["receipt"] = receipt
        param["app_id"] = SDKInfo.envInfo.appId
        param["client_type"] = SDKInfo.clientType
        param["device"] = SDKInfo.deviceId()
        param["receipt_sign"] = receiptSign
        param["sign"] = Tools.sign(param, SDKInfo.envInfo.appKey)
        param["pay_plat"] = "huawei"
        // putAll lets entries from H.getHeader() replace platform headers that have the same name.
        val headers = PlatformTools.getPlatformHeader()
        headers.putAll(H.getHeader())
        // The request target is looked up by URL id rather than built from the domain as in the
        // cashier calls.
        ComboNetClient.defaultInstance()
            .requestWithUrlId("channelCashierVerify")
            .withRequestConfig {
                it.post(param)
                headers.forEach { (name, value) -> it.header(name, value) }
                it
            }
            .enqueue(object : ComboResponseCallback<IapVerifyEntity>() {
                override fun onSuccess(response: IapVerifyEntity?) {
                    // A null response is forwarded as is, so callers must handle a null
                    // IapVerifyEntity.
                    resultCallback.onSuccess(response)
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    // Only a fixed message is logged; the code and the throwable's message go to
                    // the callback.
                    ComboLog.e("iap verify receipt failed")
                    resultCallback.onFailed(errCode, t.message)
                }
            })
    }

    @JvmStatic
    fun kibanaDataReport(kibanaData: Map<String, Any>) {
        // Passes the map unchanged to PlatformTools.kibanaReport.
        PlatformTools.kibanaReport(kibanaData)
    }

    fun channelTrack(actionId: Int, stage: Int, extraParam: HashMap<String, Any?>) {
        extraParam["stage"] = stage
        try {
            // With no account module, the account type and id are sent as empty strings. Any
            // Throwable is logged as a warning and not rethrown.
            ComboTracker.channelLog(
                actionId,
                SDKData.getInstance().gameData.roleId,
                MHYCombo.accountModule()?.accountType ?: "",
                MHYCombo.accountModule()?.accountId ?: "",
                extraParam
            )
        } catch (e: Throwable) {
            ChannelLog.w("channelTrack exception", e)
        }
    }

    /**
     * A single comboLoginVerify call invokes exactly one of these methods.
     */
    interface ComboVerifyCallBack {
        fun onSuccess(verifyEntity: ComboLoginVerifyEntity)
        fun onCanceled()
        fun onFailed(code: Int, message: String)
    }

    /**
     * The field order matches the positional arguments that toComboLoginResponse passes to
     * ComboLoginResponseEntity.
     */
    data class ComboLoginVerifyEntity(
        val channel: ChannelLoginEntity,
        val openId: String,
        val comboToken: String,
        val deviceId: String,
        val channelId: Int,
        val appId: Int,
        val accountType: Int,
        val extensionParams: JSONObject
    ) {
        /**
         * Arguments are positional, so reordering the fields of either class breaks this mapping.
         */
        fun toComboLoginResponse(): IAccountModule.ComboLoginResponseEntity {
            return IAccountModule.ComboLoginResponseEntity(
                channel.toChannelLoginResponseEntity(),
                openId,
                comboToken,
                deviceId,
                channelId,
                appId,
                accountType,
                extensionParams
            )
        }
    }

    /**
     * channelToken is nullable, while uuid must be non-null; comboLoginVerify passes an empty
     * uuid.
     */
    data class ChannelLoginEntity(
        val channelToken: String?,
        val uuid: String,
        val isGuest: Boolean,
        val isNewAccount: Boolean
    ) {
        fun toChannelLoginResponseEntity(): IAccountModule.ChannelLoginResponseEntity {
            return IAccountModule.ChannelLoginResponseEntity(
                channelToken, uuid, isGuest, isNewAccount
            )
        }
    }

    interface DeductBalanceCallBack {
        fun onSuccess()
        fun onFailed(code: Int, message: String)
    }

    /**
     * onFailed carries no reason, so a network error, a missing user and a rejected status all
     * look the same to the caller.
     */
    interface CheckOrderStatusCallBack {
        fun onSuccess()
        fun onFailed()
    }

    interface IapVerifyCallback {
        fun onSuccess(receipt: IapVerifyEntity?)
        fun onFailed(code: Int, message: String?)
    }

    /**
     * txids stays null unless the response sets it.
     */
    class IapVerifyEntity {
        var txids: List<String>? = null
    }
}
