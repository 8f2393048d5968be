/*
 * Decides whether a user agreement page should open, and passes the user's answer to the SDK's
 * registered callbacks. Entry points take an environment and language, either directly or from a
 * JSON params string. They read the cached agreement state from UARepository and ask UAServerApi
 * whether the agreement version changed. The server's answer is written back to the cache for the
 * next launch; in the V2 flow it also races a configurable timeout on the main looper to decide
 * the current launch. Accept and refuse from the page write needShow back to the cache, notify
 * CallbackManager listeners and, under the oversea config, call dataReporter.
 */
package com.torvinor.module.ua

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.data.MarketingAgreementEntity
import com.torvinor.module.ua.data.MarketingAgreementInfoEntity
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.UserAgreementEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity
import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.module.ua.data.source.remote.UAServerApi
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.Utility
import com.miHoYo.support.utils.GsonUtils
import com.miHoYo.support.utils.MessageUtils.makeMessage
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.tracer.ComboTracker
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject
import java.util.HashMap

/**
 * Reached through the companion's instance. State that lives across calls is internalUaEnable,
 * lastUserAgreementProtocol and dataReporter. Every method below first checks m__m; when it
 * reports the method's index as redirected, the arguments go to invocationDispatch and the local
 * body does not run.
 */
class UserAgreementHandler {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null

        /**
         * Seconds to wait in the V2 flow when the config value is missing or does not parse.
         */
        const val DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND = 2
        /**
         * Upper bound in seconds for the configured V2 wait; larger values are clamped to it.
         */
        const val MAX_EXTERNAL_UA_TIMEOUT_SECOND = 5

        /**
         * Initialised from HandlerHolder.holder, so it is the holder's object unless something
         * assigns another one.
         */
        var instance: UserAgreementHandler = HandlerHolder.holder

        /**
         * Starts empty and is replaced only in showWithToken when a per-user cache exists;
         * onAccept and onRefuse serialise it for dataReporter.
         */
        private var lastUserAgreementProtocol = UserAgreementEntity()
        /**
         * Called only under the oversea config, with whether the user agreement was accepted, the
         * marketing check state from getMarketingCheckState or the caller, and the JSON form of
         * lastUserAgreementProtocol.
         */
        var dataReporter: ((userChecked: Boolean, marketingChecked: Boolean?, protocolObj: Any?) -> Unit)? = null

        /**
         * Returns null when there was no marketing entry, otherwise the checkbox state; e.g.
         * (null, true) gives null and (entity, false) gives false, so the reporter can tell "not
         * offered" from "declined".
         */
        fun getMarketingCheckState(entity: MarketingAgreementEntity?, isChecked: Boolean): Boolean? {
            return entity?.let { isChecked }
        }

        /**
         * Clears both the result callback and the activity-finish callback before onSkip, because
         * no page will open to clear them later.
         */
        private fun shouldSkipExternalUserAgreementV2(callback: IUAModule.IUACallback, message: String) {
            if (m__m?.isRedirect(25) == true) {
                m__m?.invocationDispatch(25, null, *arrayOf(callback, message))
                return
            }

            CallbackManager.clearCallback()
            CallbackManager.clearActivityFinishCallback()
            callback.onSkip(message)
        }
    }

    /**
     * Resolved through ServiceLocator on every read instead of being stored in a field.
     */
    internal val uaRepository: UARepository
        get() = if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as UARepository
        } else {
            ServiceLocator.provideUaRepository()
        }

    /**
     * Defaults to false, so showWithToken skips until setEnable(true) is called.
     */
    private var internalUaEnable: Boolean = false

    /**
     * Applies a numeric environment to UADomain, ConfigCenter and UAContext, then derives the app
     * id from the environment info for the current game biz.
     */
    fun setEnv(env: String?) {
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(1, this, *arrayOf(env))
            return
        }

        // A value that is not a number only logs and returns, leaving the previous environment and
        // app id in place.
        if (!Utility.numberValid(env)) {
            ComboLog.d(makeMessage("Setting environment from ua module failed", "Env($env) is not string of a number"))
            return
        }
        val envVal = Integer.parseInt(env!!)
        UADomain.setEnv(envVal, SDKInfo.gameBiz())
        ConfigCenter.setEnv(envVal, SDKInfo.gameBiz())
        UAContext.setEnv(envVal)

        val info = SDKInfo.envInfoByEnvAndGameBiz(envVal, SDKInfo.gameBiz())

        UAContext.setAppId(info.appId.toString())
    }

    /**
     * Empty or null input only logs and keeps the previous language.
     */
    fun setLanguage(language: String?) {
        if (m__m?.isRedirect(2) == true) {
            m__m?.invocationDispatch(2, this, *arrayOf(language))
            return
        }

        if (language.isNullOrEmpty()) {
            ComboLog.d(makeMessage("Setting language from ua module failed", "Language is null or empty"))
            return
        }
        UAContext.setLanguage(language)
    }

    /**
     * Goes straight to the cached external check and does not register the callback with
     * CallbackManager.
     */
    fun showUserAgreement(callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(3) == true) {
            m__m?.invocationDispatch(3, this, *arrayOf(callback))
            return
        }

        // external ua
        showExternalUserAgreement(callback)
    }

    /**
     * Expects JSON with non-empty "env" and "language" and an optional "game_biz". Any failure is
     * reported through onSkip. For example, env "abc" passes require, setEnv only logs, and
     * env.toInt() then throws into the catch.
     */
    fun showUserAgreementWithParams(params: String?, callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(4) == true) {
            m__m?.invocationDispatch(4, this, *arrayOf(params, callback))
            return
        }

        try {
            requireNotNull(params)
            val json = JSONObject(params)
            val env = json.getString("env")
            val language = json.getString("language")
            val gameBiz = json.optString("game_biz")
            require(env.isNotEmpty())
            require(language.isNotEmpty())
            setEnv(env)
            setLanguage(language)
            // Overrides the app id that setEnv derived from SDKInfo.gameBiz() with the one for
            // game_biz from params. optString yields an empty string when the key is absent.
            val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), gameBiz)
            UAContext.setAppId(envInfo.appId.toString())

            // external ua
            showExternalUserAgreement(callback)
        } catch (e: Exception) {
            val message = makeMessage("Not show user agreement with parameters", "An error occurred", e)
            ComboLog.d(message, e)
            callback.onSkip(message)
            CallbackManager.clearCallback()
        }
    }

    /**
     * Same parsing as showUserAgreementWithParams, but it uses the V2 path, where a server check
     * and a timeout decide this launch.
     */
    fun showUserAgreementWithParamsV2(params: String?, callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(5) == true) {
            m__m?.invocationDispatch(5, this, *arrayOf(params, callback))
            return
        }

        try {
            requireNotNull(params)
            val json = JSONObject(params)
            val env = json.getString("env")
            val language = json.getString("language")
            val gameBiz = json.optString("game_biz")
            require(env.isNotEmpty())
            require(language.isNotEmpty())
            setEnv(env)
            setLanguage(language)
            val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), gameBiz)
            UAContext.setAppId(envInfo.appId.toString())

            // external ua
            CallbackManager.clearCallback()
            // Registering here lets onAccept and onRefuse reach this caller through callbackInvoke
            // once the page answers; clearing first drops callbacks left from an earlier request.
            CallbackManager.registerCallback(callback)
            showExternalUserAgreementV2(callback)
        } catch (e: Exception) {
            val message = makeMessage("Not show user agreement with parameters", "An error occurred", e)
            ComboLog.d(message, e)
            callback.onSkip(message)
            CallbackManager.clearCallback()
        }
    }

    /**
     * Params are a JSON map with "uid", "token", "country_code" and "guest". An empty map or a
     * missing uid skips at once.
     */
    fun showWithToken(params: String?, callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(6) == true) {
            m__m?.invocationDispatch(6, this, *arrayOf(params, callback))
            return
        }
        if (TextUtils.isEmpty(params)) {
            CallbackManager.clearCallback()
            callback.onSkip(makeMessage("Not show user agreement with token", "Empty params"))
            return
        }

        val tokenInfo = GsonUtils.toMaps<Any>(params)

        val uid = tokenInfo["uid"] as String?
        if (uid.isNullOrEmpty()) {
            CallbackManager.clearCallback()
            callback.onSkip(makeMessage("Not show user agreement with token", "User Id is null or empty"))
            return
        }

        // The cache is kept per uid. When one exists, its major is recorded together with the
        // current app id and language, so a later report names the version the user saw.
        val userAgreementCache = uaRepository.getInternalUserAgreementInfo(uid)
        userAgreementCache?.let {
            val agreement = UserAgreementEntity()

            // A non-numeric app id becomes 0.
            agreement.appid = UAContext.getAppId().toLongOrNull() ?: 0L

            agreement.language = UAContext.getLanguage()

            agreement.major = userAgreementCache.major

            lastUserAgreementProtocol = agreement

            ComboLog.i("save lastUserAgreementProtocol: $lastUserAgreementProtocol")
        }
        // The elvis binds tighter than !=, so this reads as (needShow ?: 1) != -1. With no cache
        // it is 1, so the page is due; it is not due only when the cache holds -1.
        val showMainAgreement = userAgreementCache?.needShow ?: 1 != -1

        // Three outcomes: the internal agreement disabled skips, the oversea config goes through
        // the marketing flow, and otherwise the domestic page opens when due.
        if (!internalUaEnable || ConfigCenter.currentConfig().isOversea) {
            if (!internalUaEnable) {
                CallbackManager.clearCallback()
                callback.onSkip(makeMessage("Not show user agreement with token", "Internal user agreement is disabled"))
            } else {
                // oversea ua
                showUserAndMarketingAgreement(
                    uid,
                    tokenInfo["token"] as String?,
                    tokenInfo["country_code"] as String?,
                    tokenInfo["guest"] as Boolean? == true,
                    callback,
                    showMainAgreement,
                    userAgreementCache
                )
            }
        } else {
            if (showMainAgreement) {
                openPageUserAgreement(uid, tokenInfo["token"] as String?, userAgreementCache, callback)
            } else {
                CallbackManager.clearCallback()
                callback.onSkip("not show user agreement | not updated")
            }
        }
        // Runs on every path past the uid check, including the skip paths, so the per-user cache
        // gets the server's latest version for the next call.
        compareProtocol(userAgreementCache, showMainAgreement) { userAgreementCacheEntity ->
            uaRepository.saveInternalUserAgreementInfo(uid, userAgreementCacheEntity)
        }
    }

    /**
     * Decides from the cache alone; the server comparison that follows only updates the cache for
     * a later launch.
     */
    private fun showExternalUserAgreement(callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(7) == true) {
            m__m?.invocationDispatch(7, this, *arrayOf(callback))
            return
        }

        val userAgreementCache = uaRepository.getExternalUserAgreementInfo()
        val showMainAgreement = userAgreementCache?.needShow ?: 1 != -1
        if (showMainAgreement) {
            openPageUserAgreement(null, null, userAgreementCache, callback)
        } else {
            CallbackManager.clearCallback()
            CallbackManager.clearActivityFinishCallback()
            callback.onSkip(makeMessage("Not show user agreement", "No update"))
        }
        compareProtocol(userAgreementCache, showMainAgreement) { userAgreementCacheEntity ->
            uaRepository.saveExternalUserAgreementInfo(userAgreementCacheEntity)
        }
    }

    /**
     * Stage 0 is sent before the request, 1 on success and 2 on failure. ext is mutated in place
     * to add the current env and language before it is logged with the role and account ids; a
     * missing account module gives empty strings.
     */
    private fun reportExternalUaV2Event(stage: Int, ext: HashMap<String, Any?>) {
        if (m__m?.isRedirect(8) == true) {
            m__m?.invocationDispatch(8, this, *arrayOf(stage, ext))
            return
        }

        ExternalUaV2Event(stage).apply {
            ext["ua_env"] = UAContext.getEnv()
            ext["ua_language"] = UAContext.getLanguage()
        }.also {
            ComboTracker.logUserBehavior(
                it,
                SDKData.instance.getGameData().roleId,
                MHYCombo.accountModule()?.accountType ?: "",
                MHYCombo.accountModule()?.accountId ?: "",
                ext,
            )
        }
    }

    /**
     * Races the server comparison against a timeout. All three outcomes (timeout, modified, stale)
     * run on the main looper, so they run one at a time. hasResponded lets only the first of them
     * open the page or skip; the later ones only update the cache.
     */
    private fun showExternalUserAgreementV2(callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(9) == true) {
            m__m?.invocationDispatch(9, this, *arrayOf(callback))
            return
        }

        val userAgreementCache = uaRepository.getExternalUserAgreementInfo()
        val showMainAgreement = userAgreementCache?.needShow ?: 1 != -1

        // Both the timeout and the server callbacks are posted to this one handler, which keeps
        // hasResponded and shouldShowUa confined to the main thread.
        val handler = Handler(Looper.getMainLooper())
        val boxDelayTime = getExternalUaV2Delay()
        var hasResponded = false
        var shouldShowUa = false
        // This runnable is not removed when the server answers first; it still runs, logs, and
        // does nothing because hasResponded is already true.
        handler.postDelayed({
            ComboLog.i("ExternalUA time out.")
            if (!hasResponded) {
                ComboLog.i("ExternalUA checked by time out. $showMainAgreement")
                hasResponded = true
                if (showMainAgreement) {
                    shouldShowUa = true
                    openPageUserAgreement(null, null, userAgreementCache, callback)
                } else {
                    shouldSkipExternalUserAgreementV2(callback, "Not show user agreement | No cached update and server timeout")
                }
            }
        }, boxDelayTime)

        compareProtocolV2(
            userAgreementCache,
            boxDelayTime,
            { userAgreementInfoEntity ->
                handler.post {

                    ComboLog.i(
                        "ExternalUA modified: ${userAgreementInfoEntity.userAgreement.major}." +
                            "${userAgreementInfoEntity.userAgreement.minimum}." +
                            userAgreementInfoEntity.userAgreement.language
                    )
                    // needSave marks that no cache existed before the response, which the branches
                    // below treat as a first-time user.
                    var needSave = false
                    val cache = uaRepository.getExternalUserAgreementInfo() ?: UserAgreementCacheEntity().also {
                        needSave = true
                    }
                    // Late response: the page is already open or the launch was already skipped.
                    // If nothing was shown, needShow is set for the next launch. For example,
                    // server major 3 against cached 2 gives 1, and server major 2 with cached
                    // needShow -1 stays -1.
                    if (hasResponded) {
                        cache.isUpdate = true // already timed out
                        if (!shouldShowUa) {
                            cache.needShow = if (userAgreementInfoEntity.userAgreement.major - cache.major > 0) {
                                // 需要展示
                                1
                            } else if (cache.needShow == 1) {
                                1
                            } else {
                                -1
                            }
                        }
                    } else {
                        // On-time response, with the same rules as compareProtocol. No cache gives
                        // isUpdate false and needShow 1. A due page keeps isUpdate and needShow 1.
                        // Otherwise isUpdate is whether major increased, e.g. 4 over 3 is true and
                        // needShow becomes 1.
                        cache.isUpdate = if (needSave) {
                            false
                        } else if (showMainAgreement) {
                            cache.isUpdate
                        } else {
                            userAgreementInfoEntity.userAgreement.major - cache.major > 0
                        }
                        cache.needShow = if (needSave || showMainAgreement || cache.isUpdate) {
                            // 需要展示
                            1
                        } else {
                            -1
                        }
                    }
                    // The server's version is stored in every branch, so the next comparison
                    // starts from it.
                    cache.major = userAgreementInfoEntity.userAgreement.major
                    cache.minimum = userAgreementInfoEntity.userAgreement.minimum
                    uaRepository.saveExternalUserAgreementInfo(cache)
                    // This opens from the freshly computed cache, not from the one read before the
                    // request.
                    if (!hasResponded) {
                        // 服务器响应较快，时间未到，正常展示
                        ComboLog.i("ExternalUA checked by modified. ${cache.needShow}")
                        hasResponded = true
                        if (cache.needShow != -1) {
                            shouldShowUa = true
                            openPageUserAgreement(null, null, cache, callback)
                        } else {
                            shouldSkipExternalUserAgreementV2(callback, "Not show user agreement | No update")
                        }
                    }
                }
            },
            {
                // Covers both an unmodified reply and a failed request, since compareProtocolV2
                // routes both here, and falls back to the decision taken from the cache.
                handler.post {
                    ComboLog.i("ExternalUA stale.")
                    if (!hasResponded) {
                        // 服务器无更新，时间未到，使用缓存数据
                        ComboLog.i("ExternalUA checked by stale. $showMainAgreement")
                        hasResponded = true
                        if (showMainAgreement) {
                            shouldShowUa = true
                            openPageUserAgreement(null, null, userAgreementCache, callback)
                        } else {
                            shouldSkipExternalUserAgreementV2(callback, "Not show user agreement | No cached update and server timeout")
                        }
                    }
                }
            }
        )
    }

    /**
     * Reads launch_user_agreement_timeout in seconds and returns milliseconds. "3.7" truncates to
     * 3 and gives 3000; "7" is clamped to 5 and gives 5000. A value that does not parse throws and
     * falls back to 2, giving 2000.
     */
    private fun getExternalUaV2Delay(): Long {
        if (m__m?.isRedirect(10) == true) {
            return m__m?.invocationDispatch(10, this, *ArrayHelper.EMPTY) as Long
        }

        var time = DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND
        try {
            time = ConfigCenter.prodConfig()
                .config["launch_user_agreement_timeout"]
                .toString()
                .toDouble()
                .toInt()
                .coerceIn(0, MAX_EXTERNAL_UA_TIMEOUT_SECOND)
        } catch (e: Exception) {
            ComboLog.i("Failed when parse box config LAUNCH_USER_AGREEMENT_TIMEOUT, use default value $DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND", e)
        }
        return time * 1000L
    }

    private fun showUserAndMarketingAgreement(
        uid: String?,
        token: String?,
        countryCode: String?,
        isGuest: Boolean,
        callback: IUAModule.IUACallback,
        needShowUserAgreement: Boolean,
        cacheEntity: UserAgreementCacheEntity?
    ) {
        if (m__m?.isRedirect(11) == true) {
            m__m?.invocationDispatch(
                11,
                this,
                *arrayOf(uid, token, countryCode, isGuest, callback, needShowUserAgreement, cacheEntity)
            )
            return
        }

        // Guests may go on without a token or country code; the empty strings passed on below
        // stand for missing values.
        if (token.isNullOrEmpty() && !isGuest) {
            CallbackManager.clearCallback()
            callback.onSkip(makeMessage("Not show user agreement with token", "User token is null or empty"))
            return
        }
        if (countryCode.isNullOrEmpty() && !isGuest) {
            CallbackManager.clearCallback()
            callback.onSkip(makeMessage("Not show user agreement with token", "Country code is null or empty"))
            return
        }
        getMarketingAgreementInfo(
            uid,
            token ?: "",
            countryCode ?: "",
            isGuest,
            needShowUserAgreement,
            cacheEntity,
            callback
        )
    }

    private fun getMarketingAgreementInfo(
        uid: String?,
        token: String,
        countryCode: String,
        isGuest: Boolean,
        needShowUserAgreement: Boolean,
        cacheEntity: UserAgreementCacheEntity?,
        callback: IUAModule.IUACallback
    ) {
        if (m__m?.isRedirect(12) == true) {
            m__m?.invocationDispatch(12, this, *arrayOf(uid, token, countryCode, isGuest, needShowUserAgreement, cacheEntity, callback))
            return
        }

        // An answer from the marketing endpoint decides the marketing part; when it is
        // unavailable, the user agreement can still open on its own.
        UAServerApi.getAgreementInfo(uid, token, countryCode, object :
            ComboResponseCallback<MarketingAgreementInfoEntity>() {
            var showMarketingAgreement = false
            override fun onSuccess(data: MarketingAgreementInfoEntity?) {
                // An empty body is taken as a failed request: no marketing entry.
                if (data == null) {
                    // Passing 0 as the error code sends an empty body through the same branch as a
                    // network failure.
                    onFailure(0, IllegalStateException("Empty marketing agreement info"))
                    return
                }
                // Only the first marketing entry is used for both the decision and the page.
                showMarketingAgreement = needShowMarketingAgreement(data)
                val agreement = getMarketingAgreement(data)
                // The page opens when either agreement is due; it skips only when neither is.
                if (!showMarketingAgreement && !needShowUserAgreement) {
                    // 无需弹窗
                    CallbackManager.clearCallback()
                    callback.onSkip(makeMessage("Not show user agreement with token", "No update"))
                    return
                }
                openPageUserAndMarketingAgreement(uid, token, needShowUserAgreement, cacheEntity, agreement, callback)
            }

            // Without marketing data, the user agreement alone opens if it is due, with a null
            // marketing entry.
            override fun onFailure(errCode: Int, throwable: Throwable) {
                if (needShowUserAgreement) {
                    // 展示协议
                    openPageUserAndMarketingAgreement(uid, token, needShowUserAgreement, cacheEntity, null, callback)
                } else {
                    // 无需弹窗
                    CallbackManager.clearCallback()
                    callback.onSkip(makeMessage("Not show user agreement with token", "No update"))
                }
            }
        })
    }

    /**
     * Sends the cached major and minimum (0 when there is no cache) to the server. The callback
     * fires only when the server reports a modification; failures and unmodified replies leave the
     * cache as it is.
     */
    private fun compareProtocol(
        cacheEntity: UserAgreementCacheEntity?,
        isShow: Boolean,
        modifiedCallback: (UserAgreementCacheEntity) -> Unit
    ) {
        if (m__m?.isRedirect(13) == true) {
            m__m?.invocationDispatch(13, this, *arrayOf(cacheEntity, isShow, modifiedCallback))
            return
        }

        UAServerApi.compareProtocolVersion(
            cacheEntity?.major ?: 0L,
            cacheEntity?.minimum ?: 0L,
            object : ComboResponseCallback<UserAgreementInfoEntity>() {
                override fun onSuccess(data: UserAgreementInfoEntity?) {
                    if (data == null || !data.modified) {
                        return
                    }
                    val cache = cacheEntity ?: UserAgreementCacheEntity()
                    // isUpdate records that a newer major arrived after the user had already
                    // settled the older one. No cache gives false. A page already due keeps the
                    // old flag. Otherwise a major increase, e.g. 2 to 3, sets it.
                    cache.isUpdate = if (cacheEntity == null) {
                        false
                    } else if (isShow) {
                        cache.isUpdate
                    } else {
                        data.userAgreement.major - cache.major > 0
                    }
                    // needShow becomes 1 when there was no cache, the page was already due, or a
                    // major increase was just flagged; otherwise -1 keeps it hidden.
                    cache.needShow = if (cacheEntity == null || isShow || cache.isUpdate) 1 else -1
                    cache.major = data.userAgreement.major
                    cache.minimum = data.userAgreement.minimum
                    modifiedCallback(cache)
                }

                override fun onFailure(errCode: Int, throwable: Throwable) {
                }
            }
        )
    }

    /**
     * Unlike compareProtocol, this passes the raw server answer to modifiedCallback and signals
     * every other outcome through staleCallback. That leaves the cache decision to the caller,
     * which knows whether the timeout already fired.
     */
    private fun compareProtocolV2(
        cacheEntity: UserAgreementCacheEntity?,
        delay: Long,
        modifiedCallback: (UserAgreementInfoEntity) -> Unit,
        staleCallback: () -> Unit
    ) {
        if (m__m?.isRedirect(14) == true) {
            m__m?.invocationDispatch(14, this, *arrayOf(cacheEntity, delay, modifiedCallback, staleCallback))
            return
        }

        reportExternalUaV2Event(0, hashMapOf())
        val startTime = System.currentTimeMillis()
        UAServerApi.compareProtocolVersion(
            cacheEntity?.major ?: 0L,
            cacheEntity?.minimum ?: 0L,
            object : ComboResponseCallback<UserAgreementInfoEntity>() {
                override fun onSuccess(data: UserAgreementInfoEntity?) {
                    val endTime = System.currentTimeMillis()
                    // "update" is 1 only when the server's major is above the cached one, with
                    // null on either side counted as 0. "box" is the wait in milliseconds that was
                    // in force.
                    reportExternalUaV2Event(
                        1,
                        hashMapOf(
                            "time" to (endTime - startTime),
                            "update" to if ((data?.userAgreement?.major ?: 0L) > cacheEntity?.major ?: 0L) 1 else 0,
                            "box" to delay
                        )
                    )
                    if (data != null && data.modified) {
                        modifiedCallback(data)
                    } else {
                        staleCallback()
                    }
                }

                // A failure is reported with the throwable's message, or the error code when there
                // is none, and then treated as stale.
                override fun onFailure(errCode: Int, throwable: Throwable) {
                    reportExternalUaV2Event(
                        2,
                        hashMapOf(
                            "reason" to (throwable.message ?: "errCode: $errCode")
                        )
                    )
                    staleCallback()
                }
            }
        )
    }

    /**
     * Due only when the first entry exists and its reason is AGREEMENT_UPDATE or NEW_AGREEMENT. A
     * null or empty list, or a null first entry, gives false.
     */
    private fun needShowMarketingAgreement(info: MarketingAgreementInfoEntity): Boolean {
        return if (m__m?.isRedirect(15) == true) {
            m__m?.invocationDispatch(15, this, *arrayOf(info)) as Boolean
        } else {
            info.marketingAgreementEntities?.run {
                isNotEmpty() && this[0] != null &&
                    (this[0]!!.reason == "AGREEMENT_UPDATE" || this[0]!!.reason == "NEW_AGREEMENT")
            } ?: false
        }
    }

    /**
     * Returns the first entry, possibly null, and does not check its reason. The page may
     * therefore receive an entry even when needShowMarketingAgreement returned false.
     */
    private fun getMarketingAgreement(info: MarketingAgreementInfoEntity): MarketingAgreementEntity? {
        if (m__m?.isRedirect(16) == true) {
            return m__m?.invocationDispatch(16, this, *arrayOf(info)) as MarketingAgreementEntity?
        } else {
            return info.marketingAgreementEntities?.run {
                if (isNotEmpty()) this[0] else null
            }
        }
    }

    /**
     * Hands both agreements to OverseaProtocolManager and reports onShown. The callback stays
     * registered so the page's accept or refuse can reach it.
     */
    private fun openPageUserAndMarketingAgreement(
        uid: String?,
        token: String?,
        needShowUserAgreement: Boolean,
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        marketingAgreementEntity: MarketingAgreementEntity?,
        callback: IUAModule.IUACallback
    ) {
        if (m__m?.isRedirect(17) == true) {
            m__m?.invocationDispatch(17, this, *arrayOf(uid, token, needShowUserAgreement, userAgreementCacheEntity, marketingAgreementEntity, callback))
            return
        }

        // The "updated" form is used only when the user agreement is actually due and its cache
        // carries the isUpdate flag.
        val isUserAgreementUpdated = if (userAgreementCacheEntity != null &&
            userAgreementCacheEntity.isUpdate && needShowUserAgreement
        ) {
            true
        } else {
            false
        }
        // The agreement shows when it is due; with no cache for this user it always is.
        OverseaProtocolManager.showAgreement(uid, token, needShowUserAgreement, isUserAgreementUpdated, marketingAgreementEntity)
        callback.onShown()
    }

    /**
     * onShown is reported right after ProtocolManager is asked to show the page, not when the page
     * appears. A null cache counts as not updated.
     */
    fun openPageUserAgreement(uid: String?, token: String?, userAgreementCacheEntity: UserAgreementCacheEntity?, callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(18) == true) {
            m__m?.invocationDispatch(18, this, *arrayOf(uid, token, userAgreementCacheEntity, callback))
            return
        }

        val isUserAgreementUpdated = userAgreementCacheEntity?.isUpdate ?: false
        ProtocolManager.showAgreement(uid, token, isUserAgreementUpdated)
        callback.onShown()
    }

    /**
     * Closes an open agreement page by broadcasting UserAgreementActivity.ACTION_FINISH; nothing
     * happens here if no receiver is listening.
     */
    fun hide() {
        if (m__m?.isRedirect(19) == true) {
            m__m?.invocationDispatch(19, this, *ArrayHelper.EMPTY)
            return
        }

        val intent = Intent()
        intent.action = UserAgreementActivity.ACTION_FINISH
        ComboApplication.getContext().sendBroadcast(intent)
    }

    /**
     * Gates only showWithToken; the external flows ignore this flag.
     */
    fun setEnable(enable: Boolean) {
        if (m__m?.isRedirect(20) == true) {
            m__m?.invocationDispatch(20, this, *arrayOf(enable))
            return
        }

        internalUaEnable = enable
    }

    /**
     * Records acceptance before notifying listeners, so a listener that starts a new check already
     * sees needShow -1. The marketing choice is sent to the server only when recording is
     * requested and the entry, uid and token are all present. Its result is not acted on.
     */
    fun onAccept(
        needRecordMarketingAgreementState: Boolean,
        uid: String?,
        token: String?,
        marketingAgreementEntity: MarketingAgreementEntity?,
        haveAgreedToMarketingAgreement: Boolean
    ) {
        if (m__m?.isRedirect(21) == true) {
            m__m?.invocationDispatch(21, this, *arrayOf(needRecordMarketingAgreementState, uid, token, marketingAgreementEntity, haveAgreedToMarketingAgreement))
            return
        }

        // -1 hides the page on later checks until compareProtocol sees a higher major and sets
        // needShow back to 1.
        saveUserAgreementCache(uid, -1)
        CallbackManager.callbackInvoke { it.onAccept() }
        CallbackManager.clearCallback()

        // The reporter receives true for the user agreement and null for marketing when no entry
        // was offered.
        if (ConfigCenter.currentConfig().isOversea) {
            val lastUaProtocolObj = JSONHelper.obj2JSONObject(lastUserAgreementProtocol)
            dataReporter?.invoke(true, getMarketingCheckState(marketingAgreementEntity, haveAgreedToMarketingAgreement), lastUaProtocolObj)
        }

        if (needRecordMarketingAgreementState &&
            marketingAgreementEntity != null && uid != null && token != null
        ) {
            val map = mutableMapOf<String, String>()
            map["agreement_id"] = marketingAgreementEntity.agreementId.toString()
            map["agreement_version"] = marketingAgreementEntity.agreementVersion.toString()
            // Encodes the checkbox as ACCEPT or DENY.
            map["operation"] = if (haveAgreedToMarketingAgreement) "ACCEPT" else "DENY"
            map["token"] = token
            map["uid"] = uid

            UAServerApi.operateAgreement(map, object : ComboResponseCallback<Any>() {
                override fun onSuccess(data: Any?) {
                }

                override fun onFailure(errCode: Int, throwable: Throwable) {
                }
            })
        }
    }

    /**
     * Reports before saving, the reverse of onAccept. The cache is set to 1 so the page is due
     * again on the next check.
     */
    fun onRefuse(uid: String?, marketingCheckState: Boolean?) {
        if (m__m?.isRedirect(22) == true) {
            m__m?.invocationDispatch(22, this, *arrayOf(uid, marketingCheckState))
            return
        }

        if (ConfigCenter.currentConfig().isOversea) {
            val lastUaProtocolObj = JSONHelper.obj2JSONObject(lastUserAgreementProtocol)
            dataReporter?.invoke(false, marketingCheckState, lastUaProtocolObj)
        }
        saveUserAgreementCache(uid, 1)
        CallbackManager.callbackInvoke { it.onRefuse() }
        CallbackManager.clearCallback()
    }

    /**
     * Handles the separate activity-finish callback list, which the result callbacks do not cover,
     * and clears it after one delivery.
     */
    fun onActivityFinish(isAccepted: Boolean) {
        if (m__m?.isRedirect(23) == true) {
            m__m?.invocationDispatch(23, this, *arrayOf(isAccepted))
            return
        }

        CallbackManager.activityFinishCallbackInvoke { it.onActivityFinish(isAccepted) }
        CallbackManager.clearActivityFinishCallback()
    }

    /**
     * Changes only needShow and keeps the cached version fields. A null or empty uid goes to the
     * external slot and any other uid to its per-user slot; a new entity is created when none is
     * stored.
     */
    private fun saveUserAgreementCache(uid: String?, needShow: Int) {
        if (m__m?.isRedirect(24) == true) {
            m__m?.invocationDispatch(24, this, *arrayOf(uid, needShow))
            return
        }

        var userAgreementCacheEntity = if (uid.isNullOrEmpty()) {
            uaRepository.getExternalUserAgreementInfo()
        } else {
            uaRepository.getInternalUserAgreementInfo(uid)
        }
        if (userAgreementCacheEntity == null) {
            userAgreementCacheEntity = UserAgreementCacheEntity()
        }
        userAgreementCacheEntity.needShow = needShow
        if (uid.isNullOrEmpty()) {
            uaRepository.saveExternalUserAgreementInfo(userAgreementCacheEntity)
        } else {
            uaRepository.saveInternalUserAgreementInfo(uid, userAgreementCacheEntity)
        }
    }

    /**
     * Kotlin initialises the object on first access, which happens when the companion's instance
     * is initialised.
     */
    private object HandlerHolder {
        val holder: UserAgreementHandler = UserAgreementHandler()
    }
}
