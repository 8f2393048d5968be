/*
 * Adapts the account-module interface to a set of simpler per-channel hooks. Most interface
 * methods are final here: each calls a channel* hook, turns the hook's integer result code into
 * calls on the framework callback, and for init, login and pay also reports the result through
 * PlatformTools.kibanaReport. init copies the framework log switches, subscribes to activity and
 * application lifecycle events, then runs onAppCreate followed by channelInit. Subclasses must
 * implement channelRealInit, channelLogin and channelPay. Every other hook has a default that does
 * nothing, reports success at once, or returns a fixed value.
 */
package com.landaren.combo.channel.plugin

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import com.torvinor.framework.trace.FrameworkTracker
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.trace.MDKTracker
import com.torvinor.module.platform.utils.PlatformTools
import com.landaren.combo.account.BaseChannelAccountModule
import com.landaren.combo.account.ICNChannelModule
import com.landaren.combo.account.QRManager
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IChannelModule
import org.json.JSONObject

/**
 * Because the interface methods are final, a subclass cannot skip the code-to-callback
 * translation; it can only supply the channel* hooks and the open query methods.
 */
abstract class CNChannelPlatform :
    BaseChannelAccountModule(),
    IActivityLifeCycle,
    IApplicationLifeCycle {

    /**
     * Of these empty hooks, init in this class calls onAppCreate, onResume, onPause, onStop,
     * onDestroy, onActivityResult, onAppForward and onAppBackground; the others are not called
     * from here.
     */
    override fun onAppCreate(context: Application) {}

    override fun onCreate() {}

    override fun onStart() {}

    override fun onRestart() {}

    override fun onResume() {}

    override fun onPause() {}

    /**
     * Runs as the last step of init, after the log switches are copied, the lifecycle observers
     * are registered and onAppCreate has returned.
     */
    open fun channelInit() {}

    override fun onStop() {}

    override fun onDestroy() {}

    override fun onSaveInstanceState(outState: Bundle?) {}

    override fun onNewIntent(intent: Intent?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onBackPressed() {}

    override fun onConfigurationChanged(newConfig: Configuration?) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {}

    override fun onAppForward() {}

    override fun onAppBackground() {}

    /**
     * The log switches are copied first, so anything the channel logs from onAppCreate or
     * channelInit already follows the framework's ChannelLog levels.
     */
    final override fun init(context: Application) {
        // 初始化ChannelLog
        ChannelLog.allowD = ComboLog.allowD
        ChannelLog.allowV = ComboLog.allowV
        ChannelLog.allowI = ComboLog.allowI
        ChannelLog.allowW = ComboLog.allowW
        ChannelLog.allowE = ComboLog.allowE
        ChannelLog.allowWtf = ComboLog.allowWtf

        // Only resume, pause, stop, destroy and activity-result events are forwarded; any other
        // ActivityStatus falls through the when and is ignored.
        LifecycleManager.registerActivityObserver { observable, arg ->
            when (arg) {
                ActivityStatus.ON_RESUME -> {
                    onResume()
                }
                ActivityStatus.ON_PAUSE -> {
                    onPause()
                }
                ActivityStatus.ON_STOP -> {
                    onStop()
                }
                ActivityStatus.ON_DESTROY -> {
                    onDestroy()
                }
                // arg is cast to ActivityStatus to read activityResultData; if that data is null,
                // onActivityResult is not called for this event.
                ActivityStatus.ON_ACTIVITY_RESULT ->{
                    (arg as ActivityStatus).activityResultData?.let {
                        onActivityResult(it.requestCode,it.resultCode,it.data)
                    }
                }
            }
        }
        // Maps app-level background and foreground changes to onAppBackground and onAppForward.
        LifecycleObservable.registerApplicationObserver(object : LifecycleObservable.ApplicationLifecycleCallback {
            override fun onBackground() {
                onAppBackground()
            }

            override fun onForeground() {
                onAppForward()
            }

        })
        // This order means observers are live before the channel's own setup, so events raised
        // during onAppCreate or channelInit already reach the hooks.
        onAppCreate(context)
        channelInit()
    }

    /**
     * The channel reports through callInitResult, and every report is sent to kibanaReport before
     * it is passed on. channelNotifyCallback is called straight after channelRealInit returns,
     * which need not be after the init result arrives.
     */
    final override fun realInit(callback: IAccountModule.IAccountModuleInitCallback) {
        channelRealInit(object : InitCallBack{
            override fun callInitResult(code: Int, msg: String) {
                PlatformTools.kibanaReport(hashMapOf(
                    "type" to "init_callback",
                    "func_name" to "init",
                    "code" to code,
                    "msg" to msg
                ))
                // Only code 0 counts as success, and msg becomes the success message; for example,
                // callInitResult(3, "timeout") ends as onFailed(3, RuntimeException("timeout")).
                if (code == 0) {
                    callback.onSuccess(msg)
                } else {
                    callback.onFailed(code, RuntimeException(msg))
                }
            }
        })
        // The handler given to the channel has an empty onChannelAutoLogout, so an auto-logout
        // notice from the channel changes nothing here.
        channelNotifyCallback(object: IChannelNotifyCallBack {
            override fun onChannelAutoLogout() {
            }
        })
    }

    /**
     * Implementations report through callInitResult, where 0 means success and any other code
     * means failure.
     */
    abstract fun channelRealInit(callback: InitCallBack)

    // 初始化回调
    interface InitCallBack {
        fun callInitResult(code: Int, msg: String)
    }

    /**
     * Each outcome is logged to FrameworkTracker. Success and failure are also sent to
     * kibanaReport (success always with code 0); cancel is only logged and then forwarded.
     */
    final override fun login(callback: IAccountModule.ILoginCallback) {
        channelLogin(object : ILoginCallBack {
            override fun onSuccess(message: String, entity: ChannelNetRequest.ComboLoginVerifyEntity) {
                FrameworkTracker.log(FrameworkTracker.USER_CHANNEL_LOGIN_SUCCESS)

                PlatformTools.kibanaReport(hashMapOf(
                    "type" to "login_callback",
                    "func_name" to "login",
                    "code" to 0,
                    "msg" to message
                ))

                // The channel's verify entity is converted with toComboLoginResponse before it is
                // handed to the framework callback.
                callback.onSuccess(message, entity.toComboLoginResponse())
            }

            override fun onFailed(code: Int, msg: String) {
                FrameworkTracker.log(FrameworkTracker.USER_CHANNEL_LOGIN_FAILED)

                PlatformTools.kibanaReport(hashMapOf(
                    "type" to "login_callback",
                    "func_name" to "login",
                    "code" to code,
                    "msg" to msg
                ))

                callback.onFailed(code, RuntimeException(msg))
            }

            override fun onCancel() {
                FrameworkTracker.log(FrameworkTracker.COMBO_LOGIN_CANCEL)

                callback.onCancel()
            }
        })
    }

    /**
     * Implementations must end in exactly one of onSuccess, onFailed or onCancel on the given
     * callback for the framework callback to fire.
     */
    abstract fun channelLogin(callback: ILoginCallBack)

    // 登录回调
    interface ILoginCallBack {
        fun onSuccess(message: String, entity: ChannelNetRequest.ComboLoginVerifyEntity)
        fun onFailed(code: Int, msg: String)
        fun onCancel()
    }

    /**
     * Each constant wraps the IChannelModule.LogoutType of the same name, so a channel picks its
     * logout behaviour without touching the framework enum.
     */
    enum class ChannelLogoutType(val logoutType: IChannelModule.LogoutType){
        LOGOUT_TYPE_NO_IMPLEMENT(IChannelModule.LogoutType.LOGOUT_TYPE_NO_IMPLEMENT),
        LOGOUT_TYPE_NOT_DIALOG(IChannelModule.LogoutType.LOGOUT_TYPE_NOT_DIALOG),
        LOGOUT_TYPE_OPEN_DIALOG(IChannelModule.LogoutType.LOGOUT_TYPE_OPEN_DIALOG),
        LOGOUT_OPEN_LOGIN(IChannelModule.LogoutType.LOGOUT_OPEN_LOGIN),
        LOGOUT_NOT_LOGIN(IChannelModule.LogoutType.LOGOUT_NOT_LOGIN)
    }

    open fun channelLogoutType() = ChannelLogoutType.LOGOUT_TYPE_NO_IMPLEMENT

    /**
     * logoutWithoutConfirm and switchRole use this value to decide whether channelLogout runs.
     */
    final override fun logoutType() = channelLogoutType().logoutType

    /**
     * Both game-init notifications are final and empty, so channels never see them.
     */
    final override fun onGameInitStart() {
    }

    final override fun onGameInitSuccess() {
    }

    /**
     * userId and region are dropped; channelGameEnter takes no arguments.
     */
    final override fun onGameEnter(userId: String, region: String) {
        channelGameEnter()
    }

    open fun channelGameEnter() {}

    final override fun createRole() {
        channelCreateRole()
    }

    open fun channelCreateRole() {}

    final override fun levelUp() {
        channelLevelUp()
    }

    open fun channelLevelUp() {}

    // 返回为该渠道对该退出行为的支持情况
    open fun channelExitType() = ChannelExitType.EXIT_TYPE_NO_IMPLEMENT

    // 根据get 获得枚举值做对应处理
    enum class ChannelExitType(val exitType: IChannelModule.ExitType) {
        EXIT_TYPE_NO_IMPLEMENT(IChannelModule.ExitType.EXIT_TYPE_NO_IMPLEMENT),
        EXIT_TYPE_NOT_DIALOG(IChannelModule.ExitType.EXIT_TYPE_NOT_DIALOG),
        EXIT_TYPE_OPEN_DIALOG(IChannelModule.ExitType.EXIT_TYPE_OPEN_DIALOG)
    }

    /**
     * Unwraps the channel's choice; the default gives
     * IChannelModule.ExitType.EXIT_TYPE_NO_IMPLEMENT.
     */
    final override fun exitType() = channelExitType().exitType

    /**
     * goodsPlat and bizMeta are not passed to channelPay. The pay trace is written before the
     * channel is asked to pay.
     */
    final override fun pay(amount: Int?, gameProductId: String?, productName: String?, productDesc: String?,
                           expend: String?, orderId: String?, currency: String?,
                           foreignSerial: String?, encodeOrder: String?, goodsPlat: String?,bizMeta: String?,
                           callback: IAccountModule.IPayCallback) {
        MDKTracker.tracePay(0, 12)

        channelPay(amount,gameProductId,productName,productDesc,expend, orderId, currency,foreignSerial,encodeOrder, object: IPayCallBack{
            override fun callPayResult(code: Int, msg: String) {
                PlatformTools.kibanaReport(hashMapOf(
                    "type" to "pay_callback",
                    "func_name" to "pay",
                    "code" to code,
                    "msg" to msg
                ))

                // The code is mapped after reporting. 0 gives onSuccess with an empty second
                // argument and an empty map, -108 gives onCancel, and anything else is a failure;
                // for example, callPayResult(-108, "closed") calls onCancel("closed").
                when(code) {
                    0 -> {
                        callback.onSuccess(msg, "", HashMap())
                    }
                    -108 -> {
                        callback.onCancel(msg)
                    }
                    else -> {
                        callback.onFailure(code, RuntimeException(msg))
                    }
                }
            }
        })
    }

    /**
     * Implementations report once through callPayResult using the codes mapped in pay: 0, -108, or
     * any other value for failure.
     */
    abstract fun channelPay(amount: Int?, gameProductId: String?, productName: String?, productDesc: String?,
                             expend: String?, orderId: String?, currency: String?, foreignSerial: String?,
                                      encodeOrder: String?, callback: IPayCallBack)

    // 支付回调
    interface IPayCallBack {
        fun callPayResult(code: Int, msg: String)
    }

    /**
     * Open, so a channel can add extra order-creation parameters; by default it adds none.
     */
    override fun extensionCreateOrderParams(): Map<String, Any> {
        return hashMapOf()
    }

    /**
     * Fixed at true, whatever the channel knows.
     */
    final override fun isAccountRealName(): Boolean {
        return true
    }

    /**
     * The values passed in are discarded.
     */
    final override fun setAccount(uid: String?, token: String?, account: String?) {

    }

    /**
     * The default reports success with code 0 right away, so channels with no logout step still
     * complete logout.
     */
    open fun channelLogout(callback: ILogoutCallBack) {
        callback.callLogoutResult(0, "logout success")
    }

    // 登出回调
    interface ILogoutCallBack {
        fun callLogoutResult(code: Int, msg: String)
    }

    final override fun logout(callback: IAccountModule.ILogoutCallback?) {
        channelLogout(object : ILogoutCallBack {
            override fun callLogoutResult(code: Int, msg: String) {
                // -101 and every other non-zero code produce the same onFailed call. Because the
                // framework callback is nullable, a null callback means nothing is reported.
                when(code) {
                    0 -> {
                        callback?.onSuccess(msg)
                    }
                    -101 -> {
                        callback?.onFailed(code, RuntimeException(msg))
                    }
                    else -> {
                        callback?.onFailed(code, RuntimeException(msg))
                    }
                }
            }
        })
    }

    /**
     * With LOGOUT_TYPE_OPEN_DIALOG the channel logout is skipped; otherwise it runs with a
     * callback that ignores its result. In both cases the framework callback receives onSuccess at
     * once, not after the channel finishes.
     */
    final override fun logoutWithoutConfirm(callback: IAccountModule.ILogoutCallback) {
        when(logoutType()){
            IChannelModule.LogoutType.LOGOUT_TYPE_OPEN_DIALOG->{

            }
            else ->{
                // The result is ignored on purpose in this path, since success is reported
                // unconditionally below.
                channelLogout(object : ILogoutCallBack{
                    override fun callLogoutResult(code: Int, msg: String) {
                    }
                })
            }
        }
        // 这里要调
        callback.onSuccess("channel logoutWithoutConfirm success")
    }

    /**
     * Same branching as logoutWithoutConfirm: the channel logout runs unless the type is
     * LOGOUT_TYPE_OPEN_DIALOG. Success is reported without waiting for the channel's result.
     */
    final override fun switchRole(callback: IAccountModule.ISwitchRoleCallback) {
        when(logoutType()){
            IChannelModule.LogoutType.LOGOUT_TYPE_OPEN_DIALOG->{

            }
            else ->{
                channelLogout(object : ILogoutCallBack{
                    override fun callLogoutResult(code: Int, msg: String) {
                    }
                })
            }
        }
        callback.onSuccess("channel switch role success")

    }

    final override fun onGameExit() {

    }

    /**
     * Code 0 maps to onSuccess and any other code to onFailed with msg wrapped in a
     * RuntimeException.
     */
    final override fun exitGame(callback: IAccountModule.IExitCallback) {
        channelExitGame(object : IExitGameCallBack{
            override fun callExitResult(code: Int, msg: String) {
                if (code == 0) {
                    callback.onSuccess(msg)
                } else {
                    callback.onFailed(code, RuntimeException(msg))
                }
            }

        })
    }

    /**
     * The default exits at once with code 0, so exitGame succeeds unless a channel overrides this.
     */
    open fun channelExitGame(callback: IExitGameCallBack) {
        callback.callExitResult(0, "exit success")
    }

    interface IExitGameCallBack {
        fun callExitResult(code: Int, msg: String)
    }

    /**
     * These four methods are final and empty, so channel subclasses cannot give them behaviour.
     */
    final override fun bindMobile(callback: IAccountModule.IResultCallback) {
        // must not implement
    }

    final override fun registerLoginStageListener(listener: IAccountModule.ILoginStageListener?) {
        // must not implement
    }

    final override fun registerAutoLoginLoadingListener(listener: IAccountModule.IAutoLoginLoadingListener?) {
        // must not implement
    }

    final override fun cloudGameLogin(callback: IAccountModule.ILoginCallback) {
        // must not implement
    }

    final override fun setLanguage(lang: String) {
        // must not implement
    }

    /**
     * Cloud sub-channels never offer scan login, and neither does any channel when
     * initData.qrEnabled is false. With QR enabled, channel id 1 offers it to everyone except
     * guests; all other channel ids always offer it. For example, channel 1 with guest=true gives
     * false, and channel 1 with no guest entry gives true.
     */
    final override fun hasScanLogin(): Boolean {
        if(SDKInfo.isCloudSubChannel){
            return false
        }

        if (SDKData.getInstance().initData.qrEnabled) {
            return if(SDKInfo.getChannelId() == 1){
                val guest = SDKData.getInstance().userData?.getDataByKey("guest")
                // guest == true holds only for a stored Boolean true, so a missing key or any
                // other value counts as not a guest.
                !(guest != null && (guest == true))
            }else{
                true
            }
        }
        return false
    }

    /**
     * The params string is passed to QRManager unchanged.
     */
    final override fun openScanCode(params: String) {
        QRManager.instance.open(params)
    }

    interface IChannelNotifyCallBack {
        fun onChannelAutoLogout()
    }

    /**
     * realInit calls this once during initialisation; by default the callback is dropped.
     */
    open fun channelNotifyCallback(callback: IChannelNotifyCallBack) {

    }

    /**
     * Final and empty, so channels cannot register a framework notify callback through this class.
     */
    final override fun registerNotifyCallback(callback: IAccountModule.IMiHoYoSDKNotifyCallback) {
        // Prohibit calls from channels
    }

    /**
     * 以下是统一接口的默认
     */
    final override fun getAccountId(): String {
        // This id and the server, level and role ids below are fixed empty strings for every
        // channel.
        return ""
    }

    final override fun getServerId(): String {
        return ""
    }

    final override fun getRoleLevel(): String {
        return ""
    }

    final override fun getRoleId(): String {
        return ""
    }

    /**
     * Open; this value drives getChannelName and the choice of masking in getAsteriskAccountName.
     */
    override fun getAccountName(): String {
        return ""
    }

    /**
     * Prefers the account name; if that is empty, it uses the openId from userData, and "" when
     * user data or openId is null.
     */
    private fun getChannelName(): String {
        // 找不到用户名和ID，则返回空
        return if (TextUtils.isEmpty(accountName)) {
            SDKData.getInstance().userData?.openId ?: ""
        } else {
            accountName
        }
    }

    /**
     * Nicknames are cut to length; any other name is masked except for its first and last
     * characters. Empty input returns "" before either rule applies.
     */
    private fun parseAsteriskName(accountName: String, isNickName: Boolean): String {
        if (TextUtils.isEmpty(accountName)) {
            return ""
        }

        if (isNickName) {
            //昵称策略是 最长显示6个字符，后面跟3个"."
            val maskedName = if (accountName.length <= 6) {
                accountName
            } else {
                accountName.substring(0, 6) + "..."
            }
            return maskedName
        }

        // 对邮箱/手机号星号化
        if (accountName.length <= 2) {
            return accountName
        }

        val firstWord = accountName.substring(0, 1)
        val lastWord = accountName.substring(accountName.length - 1)
        val middleWords = accountName.substring(1, accountName.length - 1)

        val str = StringBuilder()
        // 若中间长度在4个字符以下，直接按照长度替换为*，否则统一替换为4个*
        if (middleWords.length <= 4) {
            for (i in 0 until middleWords.length) {
                str.append("*")
            }
        } else {
            str.append("****")
        }

        return firstWord + str + lastWord
    }

    /**
     * An account name is passed as a nickname, so the result is its first six characters plus
     * "..." (e.g. "abcdefgh" becomes "abcdef..."); the openId it falls back to is masked (e.g.
     * "123456789" becomes "1****9"); no name at all gives "".
     */
    final override fun getAsteriskAccountName(): String {
        // 默认返回账号名星号化
        return parseAsteriskName(
            getChannelName(),
            !TextUtils.isEmpty(accountName)
        ) // 若有用户名，则按用户名来星号化
    }

    /**
     * This method and those below, through setEnvironment, return fixed answers or do nothing,
     * whatever the login state.
     */
    final override fun getAccountType(): String {
        return ""
    }

    final override fun getPassportAppId(): String {
        return ""
    }

    final override fun isAccountBindMobile(): Boolean {
        return false
    }

    final override fun getBindState(): String {
        return ""
    }

    final override fun guestBindPhone(callback: IAccountModule.IGuestBindCallback) {
    }

    final override fun invalidLoginState() {

    }

    final override fun verifyEmail(callback: IAccountModule.IResultCallback) {
        // do nothing
    }

    final override fun bindEmail(callback: IAccountModule.IResultCallback) {
        // do nothing
    }

    final override fun bindRealName(callback: IAccountModule.IResultCallback) {
        // do nothing
    }

    /**
     * Customer service, forum and user center are open and report false by default, so channels
     * can enable them by overriding.
     */
    override fun hasCustomerService(): Boolean {
        return false
    }

    override fun openCustomerService() {

    }

    override fun hasForum(): Boolean {
        return false
    }

    override fun openForum() {

    }

    final override fun setEnvironment(env: Int) {
        // do nothing
    }

    override fun antiAddictionIntervalTime() = -1L

    /**
     * The default answers success with an empty JSONObject and never fails.
     */
    open fun getChannelAddictionData(callback: IAntiAddictionCallback) {
        callback.onSuccess(JSONObject())
    }

    /**
     * Both outcomes are forwarded unchanged from the channel interface to the framework interface.
     */
    final override fun checkAntiAddiction(callback: ICNChannelModule.IAntiAddictionCallback) {
        getChannelAddictionData(object: IAntiAddictionCallback{
            override fun onSuccess(json: JSONObject) {
                callback.onSuccess(json)
            }

            override fun onFailed(errorCode: Int, e: Exception) {
                callback.onFailed(errorCode, e)
            }
        })
    }

    /**
     * Both methods have empty default bodies, so an implementation may override only the one it
     * needs.
     */
    interface IAntiAddictionCallback {
        fun onSuccess(json: JSONObject) {}
        fun onFailed(errorCode: Int, e: Exception) {}
    }

    override fun hasUserCenter(): Boolean {
        return false
    }

    /**
     * The default channelOpenUserCenter does nothing, so the framework callback is never called
     * unless a channel overrides it.
     */
    final override fun openUserCenter(callback: IAccountModule.IUserCenterCallback) {
        channelOpenUserCenter(object : OpenUcCallBack {
            override fun onSuccess(message: String) {
                callback.onSuccess(message)
            }

            override fun onFailed(code: Int, message: String) {
                callback.onFailed(code, message)
            }
        })
    }

    override fun closeUserCenter() {
    }

    /**
     * Nullable with a default of null, although openUserCenter always passes a non-null callback.
     */
    open fun channelOpenUserCenter(callback: OpenUcCallBack? = null) {
    }

    interface OpenUcCallBack {
        fun onSuccess(message: String)
        fun onFailed(code: Int, message: String)
    }

    // Channels cannot override this
    final override fun getLoginData(): IAccountModule.LoginData {
        return super.getLoginData()
    }

    // Channels cannot override this
    final override fun getQrCodeRawData(): HashMap<String, Any> {
        return super.getQrCodeRawData()
    }


}
