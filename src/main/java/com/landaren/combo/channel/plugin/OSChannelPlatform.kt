/*
 * Adapts a channel SDK to the combo account module. Each public entry point, such as realInit,
 * login, pay, logout or exitGame, wraps the caller's callback in a channel callback object and
 * hands it to an open channel* hook for a subclass to override. The base hooks are empty, so the
 * caller's callback fires only if an override calls back. Log flags are copied in init before
 * super.init. An activity observer registered at construction sends ON_START to onAppForward and
 * ON_DESTROY to onDestroy. Pay and game-event calls read server and role fields from SDKData's
 * gameData at the moment of the call.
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
import com.landaren.combo.account.ComboLoginManager
import com.landaren.combo.account.QRManager
import com.landaren.combo.account.os.BaseOSAccountModule
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IChannelModule

/**
 * A subclass supplies the channel-specific behaviour by overriding the open channel* hooks and the
 * lifecycle methods; the non-open entry points stay fixed.
 */
abstract class OSChannelPlatform : BaseOSAccountModule(), IActivityLifeCycle, IApplicationLifeCycle {

    /**
     * Each constant carries the matching IChannelModule.ExitType, so a subclass picks a constant
     * and exitType() unwraps it.
     */
    enum class ChannelExitType(val exitType: IChannelModule.ExitType) {
        EXIT_TYPE_NO_IMPLEMENT(IChannelModule.ExitType.EXIT_TYPE_NO_IMPLEMENT), // 没有实现exit
        EXIT_TYPE_NOT_DIALOG(IChannelModule.ExitType.EXIT_TYPE_NOT_DIALOG), // 渠道sdk不带二次确认弹窗
        EXIT_TYPE_OPEN_DIALOG(IChannelModule.ExitType.EXIT_TYPE_OPEN_DIALOG); // 渠道sdk带二次确认弹窗
    }

    /**
     * logoutWithoutConfirm and switchRole compare the unwrapped value against
     * LOGOUT_TYPE_OPEN_DIALOG to decide whether to call channelLogout.
     */
    enum class ChannelLogoutType(val logoutType: IChannelModule.LogoutType) {
        LOGOUT_NOT_LOGIN(IChannelModule.LogoutType.LOGOUT_NOT_LOGIN), // 用户未登录
        LOGOUT_OPEN_LOGIN(IChannelModule.LogoutType.LOGOUT_OPEN_LOGIN), // 渠道logout后直接弹出登录SDK
        LOGOUT_TYPE_NO_IMPLEMENT(IChannelModule.LogoutType.LOGOUT_TYPE_NO_IMPLEMENT), // 渠道未实现logout
        LOGOUT_TYPE_NOT_DIALOG(IChannelModule.LogoutType.LOGOUT_TYPE_NOT_DIALOG), // 渠道sdk不带logout二次确认弹窗
        LOGOUT_TYPE_OPEN_DIALOG(IChannelModule.LogoutType.LOGOUT_TYPE_OPEN_DIALOG) // 渠道sdk带logout二次确认弹窗
        ;

    }

    /**
     * Runs on every construction and registers a new observer each time; nothing here unregisters
     * it. Statuses other than ON_START and ON_DESTROY are ignored.
     */
    init {
        LifecycleManager.registerActivityObserver { _, arg ->
            if (arg == ActivityStatus.ON_START) {
                onAppForward()
            } else if (arg == ActivityStatus.ON_DESTROY) {
                onDestroy()
            }
        }
    }

    /**
     * Final, so a subclass cannot skip the flag copy. The flags are copied once, before super.init
     * runs, and later changes to ComboLog are not mirrored into ChannelLog.
     */
    final override fun init(context: Application) {
        ChannelLog.allowD = ComboLog.allowD
        ChannelLog.allowV = ComboLog.allowV
        ChannelLog.allowI = ComboLog.allowI
        ChannelLog.allowW = ComboLog.allowW
        ChannelLog.allowE = ComboLog.allowE
        ChannelLog.allowWtf = ComboLog.allowWtf
        super.init(context)
    }


    /**
     * Empty hook; like the lifecycle and activity callbacks below, it does nothing unless a
     * subclass overrides it.
     */
    override fun onAppCreate(context: Application) {
    }

    override fun onCreate() {

    }

    override fun onStart() {

    }

    override fun onRestart() {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onStop() {

    }

    /**
     * Besides any direct caller, the observer registered in init invokes this on ON_DESTROY.
     */
    override fun onDestroy() {

    }

    /**
     * Invoked by the observer from init whenever an ON_START status arrives.
     */
    override fun onAppForward() {

    }

    override fun onAppBackground() {

    }

    /*生命周期相关函数  结束*/

    /*Activity回调 相关函数  start*/
    override fun onSaveInstanceState(outState: Bundle?) {

    }

    override fun onNewIntent(intent: Intent?) {

    }

    override fun onBackPressed() {

    }

    override fun onConfigurationChanged(newConfig: Configuration?) {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {

    }

    /*Activity回调 相关函数  结束*/

    /*官方SDK 相关函数  start*/

    // 设置语言
    fun setLanguage(lang: String) {

    }

    // 设置游戏环境
    fun setEnvironment(env: Int) {

    }

    // 初始化渠道SDK
    open fun channelRealInit(callback: InitCallBack) {

    }

    /**
     * gameInitStart is marked before the channel init begins. On success, gameInitSuccess is
     * marked and the caller's onSuccess is deferred until checkNotification runs its completion
     * lambda. On failure, the code and exception pass straight through, with no success mark.
     */
    fun realInit(callback: IAccountModule.IAccountModuleInitCallback) {
        ComboLoginManager.gameInitStart()
        channelRealInit(object : InitCallBack {

            override fun onSuccess(message: String) {
                ComboLoginManager.gameInitSuccess()

                ComboLoginManager.checkNotification {
                    callback.onSuccess(message)
                }
            }

            override fun onFailed(code: Int, e: Exception) {
                callback.onFailed(code, e)
            }

        })


        // Handed over as soon as channelRealInit returns, whether the init has succeeded, failed
        // or is still pending. The object overrides nothing itself.
        channelNotifyCallback(object : ChannelNotifyCallBack {

        })
    }

    open fun channelInit() {

    }

    open fun channelNotifyCallback(callback: ChannelNotifyCallBack) {

    }

    /**
     * 执行登录
     */
    fun login(callback: IAccountModule.ILoginCallback) {
        // Success and failure are each logged to FrameworkTracker before forwarding. A cancel is
        // forwarded without a tracker event.
        channelLogin(object : LoginCallBack {
            override fun onSuccess(message: String, entity: IAccountModule.ComboLoginResponseEntity) {
                FrameworkTracker.log(FrameworkTracker.USER_CHANNEL_LOGIN_SUCCESS)
                callback.onSuccess(message, entity)
            }

            override fun onFailed(code: Int, e: Exception) {
                FrameworkTracker.log(FrameworkTracker.USER_CHANNEL_LOGIN_FAILED)
                callback.onFailed(code, e)
            }

            override fun onCancel() {
                callback.onCancel()
            }
        })
    }

    // 调用渠道SDK的登录界面
    open fun channelLogin(callback: LoginCallBack) {
    }


    /**
     * Final, so every subclass returns the base module's login data unchanged.
     */
    final override fun getLoginData(): IAccountModule.LoginData {
        return super.getLoginData()
    }

    fun registerLoginStageListener(listener: IAccountModule.ILoginStageListener) {

    }

    fun registerAutoLoginLoadingListener(listener: IAccountModule.IAutoLoginLoadingListener) {

    }

    fun registerNotifyCallback(callback: IAccountModule.IMiHoYoSDKNotifyCallback) {

    }

    /**
     * Delegates entirely to the QRManager singleton, passing params through as given.
     */
    fun openScanCode(params: String) {
        QRManager.instance.open(params)
    }

    /**
     * 支付
     */
    fun pay(amount: Int?,
            gameProductId: String?,
            productName: String?,
            productDesc: String?,
            expend: String?,
            orderId: String?,
            currency: String?,
            foreignSerial: String?,
            encodeOrder: String?,
            goodsPlat: String?,
            bizMeta: String?,
            callback: IAccountModule.IPayCallback) {
        // 上报支付信息
        MDKTracker.tracePay(0, 12)
        // The caller's order fields pass through unchanged. The six role and server values come
        // from the current gameData, so they must be set before pay is called. All four outcomes
        // are forwarded one-to-one to the caller's callback.
        channelPay(amount, gameProductId, productName, productDesc, expend, orderId, currency, foreignSerial,
                encodeOrder,
                SDKData.getInstance().gameData.serverId,
                SDKData.getInstance().gameData.serverName,
                SDKData.getInstance().gameData.roleId,
                SDKData.getInstance().gameData.roleName,
                SDKData.getInstance().gameData.roleLevel,
                SDKData.getInstance().gameData.extData,
                object : PayCallBack {
                    override fun onSuccess(message: String, orderId: String?, updateUserData: Map<String, Any>) {
                        callback.onSuccess(message, orderId, updateUserData)
                    }

                    override fun onFailure(code: Int, e: Exception) {
                        callback.onFailure(code, e)
                    }

                    override fun onCancel(message: String?) {
                        callback.onCancel(message)
                    }

                    override fun onUnknown(message: String?) {
                        callback.onUnknown(message)
                    }

                })

    }

    // 调用渠道SDK的支付功能和发起支付
    open fun channelPay(amount: Int?,
                        gameProductId: String?,
                        productName: String?,
                        productDesc: String?,
                        expend: String?,
                        orderId: String?,
                        currency: String?,
                        foreignSerial: String?,
                        encodeOrder: String?,
                        serverId: String,
                        serverName: String,
                        roleId: String,
                        roleName: String,
                        roleLevel: String,
                        extData: HashMap<String, String>,
                        callback: PayCallBack) {

    }

    /**
     * 执行退出账号
     */
    fun logout(callback: IAccountModule.ILogoutCallback?) {
        // The callback may be null. channelLogout still runs, and its outcomes are then dropped.
        channelLogout(object : LogoutCallBack {
            override fun onCancel() {
                callback?.onCancel()
            }

            override fun onSuccess(message: String) {
                callback?.onSuccess(message)
            }

            override fun onFailed(code: Int, e: Exception) {
                callback?.onFailed(code, e)
            }
        })
    }

    /**
     * 渠道SDK的登出功能
     */
    open fun channelLogout(callback: LogoutCallBack) {

    }

    /**
     * 执行退出账号
     */
    fun logoutWithoutConfirm(callback: IAccountModule.ILogoutCallback) {
        // When the channel's logout shows its own confirmation dialog, channelLogout is skipped.
        // Otherwise it runs with a callback that discards every outcome.
        if (logoutType() != IChannelModule.LogoutType.LOGOUT_TYPE_OPEN_DIALOG) {
            channelLogout(object : LogoutCallBack {
                override fun onCancel() {
                }

                override fun onSuccess(message: String) {
                }

                override fun onFailed(code: Int, e: Exception) {
                }
            })
        }
        // Reported synchronously on both paths, before any channel logout has finished and
        // whatever its result.
        callback.onSuccess("channel logoutWithoutConfirm success")
    }

    /**
     * 执行切换角色
     */
    fun switchRole(callback: IAccountModule.ISwitchRoleCallback) {
        // Same rule as logoutWithoutConfirm: channelLogout is skipped for LOGOUT_TYPE_OPEN_DIALOG,
        // its outcome is ignored, and success is reported at once.
        if (logoutType() != IChannelModule.LogoutType.LOGOUT_TYPE_OPEN_DIALOG) {
            channelLogout(object : LogoutCallBack {
                override fun onCancel() {
                }

                override fun onSuccess(message: String) {
                }

                override fun onFailed(code: Int, e: Exception) {
                }
            })
        }
        callback.onSuccess("channel switch role success")
    }

    /**
     * 执行退出游戏
     */
    fun exitGame(callback: IAccountModule.IExitCallback) {
        // Both outcomes are forwarded unchanged. If channelExitGame is not overridden, the caller
        // hears nothing.
        channelExitGame(object : ExitGameCallBack {
            override fun onSuccess(message: String) {
                callback.onSuccess(message)
            }

            override fun onFailed(code: Int, e: Exception) {
                callback.onFailed(code, e)
            }
        })
    }

    //退出接口类型
    fun exitType(): IChannelModule.ExitType {
        // Unwraps the subclass's choice; with no override this gives EXIT_TYPE_NO_IMPLEMENT.
        return channelExitType().exitType
    }

    /**
     * 渠道SDK的退出游戏功能
     */
    open fun channelExitGame(callback: ExitGameCallBack) {

    }

    /**
     * 退出类型，渠道支持的退出类型
     */
    open fun channelExitType(): ChannelExitType {
        return ChannelExitType.EXIT_TYPE_NO_IMPLEMENT // 不代码exit函数的实现，就是没有实现
    }

    /**
     * 渠道SDK的登出类型
     */
    fun logoutType(): IChannelModule.LogoutType {
        // With no override this gives LOGOUT_TYPE_NO_IMPLEMENT, which is not OPEN_DIALOG, so
        // logoutWithoutConfirm and switchRole do call channelLogout.
        return channelLogoutType().logoutType
    }

    open fun channelLogoutType(): ChannelLogoutType {
        return ChannelLogoutType.LOGOUT_TYPE_NO_IMPLEMENT // 不代码logout函数的实现，就是没有实现
    }

    /**
     * 是否开启扫码登录环节
     */
    fun hasScanLogin(): Boolean {
        // True only when qrEnabled is set and the user is not a guest on channel 1. For example,
        // qrEnabled with channel 1 and guest true gives false, while channel 2 with guest true
        // gives true. A null userData compares null == true as false, so it counts as not a guest.
        return SDKData.getInstance().initData.qrEnabled && !(SDKInfo.getChannelId() == 1 && SDKData.getInstance().userData?.getDataByKey("guest") == true)
    }

    /**
     * 是否开启用户中心
     */
    open fun hasUserCenter(): Boolean {
        return false
    }

    /**
     * 提供平台用户中心页面
     */
    open fun openUserCenter(callback: IAccountModule.IUserCenterCallback) {

    }

    /**
     * 关闭用户中心
     */
    open fun closeUserCenter() {

    }

    /**
     * 提供渠道客服
     */
    open fun hasCustomerService(): Boolean {
        return false
    }

    open fun openCustomerService() {
    }

    /**
     * 提供渠道论坛
     */
    open fun hasForum(): Boolean {
        return false
    }

    open fun openForum() {
    }

    /*官方SDK 相关函数  结束*/

    /**
     * 账号体系接口 相关函数 start
     */
    fun getPassportAppId(): String {
        return ""
    }

    fun getAccountId(): String {
        return ""
    }

    fun getAccountName(): String {
        return ""
    }

    fun getAccountType(): String {
        return ""
    }

    fun getAsteriskAccountName(): String {
        // getAccountName is final and yields an empty name here, so getChannelName takes the
        // openId branch and the name goes down the masking path.
        val channelName = getChannelName()
        // An account name is treated as a nickname and truncated; the openId it falls back to is
        // masked, and no name at all comes back as "".
        return parseAsteriskName(channelName, !TextUtils.isEmpty(getAccountName()))
    }

    fun getBindState(): String {
        return ""
    }

    /**
     * Falls back to userData's openId, or to "" when userData is null, whenever the account name
     * is empty.
     */
    private fun getChannelName(): String {
        return if (TextUtils.isEmpty(getAccountName())) {
            SDKData.getInstance().userData?.openId ?: ""
        } else {
            getAccountName()
        }
    }

    /**
     * A nickname is kept up to 6 characters, and a longer one is cut to 6 plus "...": "PlayerOneX"
     * gives "Player...". Any other name keeps its first and last characters, with the middle
     * starred: "ab" gives "ab", "abc" gives "a*c", "abcdef" gives "a****f". A middle longer than 4
     * still gets exactly four stars, "abcdefgh" giving "a****h", so the real length is hidden.
     */
    private fun parseAsteriskName(name: String, isNickName: Boolean): String {
        if (TextUtils.isEmpty(name)) {
            return ""
        }

        if (isNickName) {
            return if (name.length <= 6) {
                name
            } else {
                "${name.substring(0, 6)}..."
            }
        } else {
            if (name.length <= 2) {
                return name
            }
            val first = name.substring(0, 1)
            val last = name.substring(name.length - 1)
            val middle = name.substring(1, name.length - 1)

            val sb = StringBuilder()
            if (middle.length <= 4) {
                repeat(middle.length) {
                    sb.append("*")
                }
            } else {
                sb.append("****")
            }
            return "$first$sb$last"
        }
    }

    fun isAccountRealName(): Boolean {
        return true
    }

    fun isAccountBindMobile(): Boolean {
        return false
    }

    fun verifyEmail(callback: IAccountModule.IResultCallback) {

    }

    fun bindEmail(callback: IAccountModule.IResultCallback) {

    }

    fun bindMobile(callback: IAccountModule.IResultCallback) {

    }

    fun bindRealName(callback: IAccountModule.IResultCallback) {

    }

    fun guestBindPhone(callback: IAccountModule.IGuestBindCallback) {

    }

    fun cloudGameLogin(callback: IAccountModule.ILoginCallback) {

    }

    fun setAccount(uid: String?, token: String?, account: String?) {

    }

    fun gameReconnection() {

    }

    fun invalidLoginState() {

    }

    /**
     * 账号体系接口 相关函数 end
     */

    /**
     * GMHHtool 相关函数 相关函数 start
     */
    fun getServerId(): String {
        return ""
    }

    fun getRoleId(): String {
        return ""
    }

    fun getRoleLevel(): String {
        return ""
    }
    /**
     * GMHHtool 相关函数 相关函数 结束
     */


    /**
     * =======================回调 start=======================
     */
    interface InitCallBack : IAccountModule.IAccountModuleInitCallback {

    }

    /**
     * These channel-side interfaces add nothing to the IAccountModule callbacks they extend. The
     * wrapper objects above translate each outcome one-to-one into the caller's callback.
     */
    interface LoginCallBack : IAccountModule.ILoginCallback {

    }

    interface LogoutCallBack : IAccountModule.ILogoutCallback {

    }

    /**
     * 退出游戏状态回调
     */
    interface ExitGameCallBack : IAccountModule.IExitCallback {

    }

    /**
     * 支付状态回调
     */
    interface PayCallBack : IAccountModule.IPayCallback {

    }

    /**
     * The type of the object that realInit passes to channelNotifyCallback.
     */
    interface ChannelNotifyCallBack : IAccountModule.IMiHoYoSDKNotifyCallback {

    }

    /**
     * =======================回调 end=======================
     */

    /**
     * ========================游戏===================================
     *
     */
    // 创建角色信息
    open fun createRole(serverId: String, serverName: String, roleId: String, roleName: String,
                        roleLevel: String, extData: HashMap<String, String>) {
    }

    // 等级提升
    open fun levelUp(serverId: String, serverName: String, roleId: String, roleName: String,
                     roleLevel: String, extData: HashMap<String, String>) {
    }

    // 进入游戏
    open fun onGameEnter(serverId: String, serverName: String, roleId: String, roleName: String,
                         roleLevel: String, extData: HashMap<String, String>) {
    }

    /**
     * ========================游戏===================================
     */

    //游戏初始化开始
    fun onGameInitStart() {

    }

    //游戏初始化结束
    fun onGameInitSuccess() {

    }

    //游戏退出回调
    fun onGameExit() {

    }

    //================================rich data上报================================
    // 进入游戏，角色信息取自当前游戏数据
    fun onGameEnter(userId: String, region: String) {
        // userId and region are not used. The six-argument overload is called with the current
        // gameData fields, so an override of that overload handles both entry paths.
        onGameEnter(SDKData.getInstance().gameData.serverId,
            SDKData.getInstance().gameData.serverName,
            SDKData.getInstance().gameData.roleId,
            SDKData.getInstance().gameData.roleName,
            SDKData.getInstance().gameData.roleLevel,
            SDKData.getInstance().gameData.extData)
    }

    fun createRole() {
        // Same pattern: the open six-argument createRole receives whatever gameData holds at this
        // moment.
        createRole(SDKData.getInstance().gameData.serverId,
            SDKData.getInstance().gameData.serverName,
            SDKData.getInstance().gameData.roleId,
            SDKData.getInstance().gameData.roleName,
            SDKData.getInstance().gameData.roleLevel,
            SDKData.getInstance().gameData.extData)
    }

    fun levelUp() {
        // Same pattern for levelUp: role and server fields are read fresh from gameData on each
        // call.
        levelUp(SDKData.getInstance().gameData.serverId,
            SDKData.getInstance().gameData.serverName,
            SDKData.getInstance().gameData.roleId,
            SDKData.getInstance().gameData.roleName,
            SDKData.getInstance().gameData.roleLevel,
            SDKData.getInstance().gameData.extData)
    }

    /*
     * 创建订单时附加的扩展参数
     */
    open fun extensionCreateOrderParams(): Map<String, Any> {
        // Returns a new empty map on each call, so callers may add to it without touching shared
        // state.
        return HashMap()
    }

}
