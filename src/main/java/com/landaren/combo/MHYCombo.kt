/*
 * Exposes the SDK's modules through one singleton. Each accessor pulls a module instance from
 * ComboInternal, or the download module from ModulesManager by the name "download". When the
 * launch module reports global auto-test mode, the accessor hands back a proxy built by
 * AutoTestInvocationHandler instead of the instance itself. The auto-test flag is read again on
 * every accessor call, so setGlobalAutoTest only changes what later calls return; references
 * obtained earlier keep whatever wrapping they had. init should run first, since it feeds
 * environment, game business ID and language to the init dispatch module and stores the extension
 * parameters.
 */
package com.landaren.combo

import android.text.TextUtils
import com.landaren.combo.base.ICallbackInterceptor
import com.landaren.combo.base.IInvokeInterceptor
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.interf.IAdReportInternal
import com.landaren.combo.interf.IAttributionModule
import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.IDownloadModule
import com.landaren.combo.interf.IInfoModule
import com.landaren.combo.interf.IInitDispatchModule
import com.landaren.combo.interf.ILaunchModuleInternal
import com.landaren.combo.interf.INoticeModule
import com.landaren.combo.interf.IShareModule
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.interf.IWaterMarkModule
import com.landaren.combo.interf.IWebViewModule

object MHYCombo {
    const val EXT_KEY_UA_LANGUAGE = "userAgreementWebLanguage" //UA使用该key获取附加参数

    /**
     * Holds the extension parameters from the last init call; each init replaces the whole map
     * rather than merging into it.
     */
    var params:HashMap<String,String> = HashMap()

    /**
     * SDK初始化
     * @param env 环境
     * @param gameBiz 游戏业务ID，为空时只设置环境
     * @param lang 语言
     * @param extParams 扩展参数表
     */
    fun init(env: Int, gameBiz: String, lang: String, extParams:Map<String,String> = mapOf()) {
        // Obtained through initDispatchModule(), so in auto-test mode these setup calls also go
        // through the proxy.
        val initDispatchModule = initDispatchModule()
        // TextUtils.isEmpty is true for both null and "", so an empty game business ID takes the
        // environment-only path, where env is passed as its decimal string, e.g. 2 becomes "2".
        if (TextUtils.isEmpty(gameBiz)) {
            initDispatchModule.setEnvironmentForInit(env.toString())
        } else {
            initDispatchModule.setEnvironmentAndGameBizForInit(env, gameBiz)
        }
        initDispatchModule.setLanguageForInit(lang)

        // Copies extParams into a new HashMap, so later changes to the caller's map do not reach
        // params.
        params = HashMap(extParams)
    }

    /**
     * 是否启动全局自动化测试
     * @param isOpen true：开启自动化测试；false：关闭自动化测试
     */
    fun setGlobalAutoTest(isOpen: Boolean) {
        // The flag is sent as the string "true" or "false"; when no launch module is available the
        // call does nothing.
        ComboInternal.launchInternal()?.setGlobalAutoTest(isOpen.toString())
    }

    /**
     * 帐号模块
     */
    fun accountModule(): IChannelModule? {
        val accountInternal = ComboInternal.accountChannelInternal()
        // When launchInternal() is null the comparison with true fails, so the unwrapped instance
        // is returned.
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            AutoTestInvocationHandler(accountInternal).getProxyInstance() as IChannelModule?
        } else {
            accountInternal
        }
    }

    /**
     * UA模块
     */
    fun uaModule(): IUAModule? {
        var uaInternal:Any? = ComboInternal.uaInternal()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            // A null module stays null instead of being wrapped; the proxy is cast back to the
            // module interface for the caller.
            uaInternal = uaInternal?.let {
                AutoTestInvocationHandler(it).getProxyInstance()
            }
            uaInternal as IUAModule?
        } else {
            uaInternal as IUAModule?
        }
    }

    /**
     * 下载模块
     */
    fun downloadModule(): IDownloadModule? {
        // Unlike the other accessors, this module is loaded by name through ModulesManager and
        // cast to IDownloadModule.
        val downloadInternal: IDownloadModule?= ModulesManager.loadModule("download") as IDownloadModule?
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            downloadInternal?.let {
                AutoTestInvocationHandler(downloadInternal).getProxyInstance() as IDownloadModule?
            }
        } else {
            downloadInternal
        }
    }

    /**
     * 公告模块
     */
    fun noticeModule(): INoticeModule? {
        var noticeInternal: Any? = ComboInternal.noticeInternal()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            noticeInternal = noticeInternal?.let {
                AutoTestInvocationHandler(it).getProxyInstance()
            }
            noticeInternal as INoticeModule?
        } else {
            noticeInternal as INoticeModule?
        }
    }

    //通用分享功能
    fun shareModule() : IShareModule? {
        val shareInternal = ComboInternal.shareInternal()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            shareInternal?.let {
                AutoTestInvocationHandler(shareInternal).getProxyInstance() as IShareModule?
            }
        } else {
            shareInternal
        }
    }

    //水印功能
    fun watermarkModule() : IWaterMarkModule? {
        var waterMarkModule: Any? = ComboInternal.waterMarkModuleInternal()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            waterMarkModule = waterMarkModule?.let {
                AutoTestInvocationHandler(it).getProxyInstance()
            }
            waterMarkModule as IWaterMarkModule?
        } else {
            waterMarkModule as IWaterMarkModule?
        }
    }

    //内部webview
    fun webViewModule() : IWebViewModule? {
        var webViewInternal: Any? = ComboInternal.webViewInternal()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            webViewInternal = webViewInternal?.let {
                AutoTestInvocationHandler(it).getProxyInstance()
            }
            webViewInternal as IWebViewModule?
        } else {
            webViewInternal as IWebViewModule?
        }
    }

    /**
     * 信息模块
     */
    fun info(): IInfoModule? {
        val infoInternal = ComboInternal.info()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            AutoTestInvocationHandler(infoInternal).getProxyInstance() as IInfoModule?
        } else {
            infoInternal
        }
    }

    //归因分析工具
    fun attributionModule(): IAttributionModule? {
        var attributionInternal: Any? = ComboInternal.attributionInternal()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            // Only the auto-test branch yields the proxy; a null attribution instance gives null
            // in either branch.
            attributionInternal?.let {
                AutoTestInvocationHandler(it).getProxyInstance() as IAttributionModule?
            }
        } else {
            attributionInternal as IAttributionModule?
        }
    }

    /***
     * 广告埋点上报
     */
    fun adAnalyticsModule(): IAdReportInternal? {
        var adReportInternal = ComboInternal.adReportInternal()
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            adReportInternal?.let {
                AutoTestInvocationHandler(it).getProxyInstance() as IAdReportInternal?
            }
        } else {
            adReportInternal
        }
    }

    /**
     * 初始化模块
     */
    fun initDispatchModule(): IInitDispatchModule {
        var initDispatchInternal = ComboInternal.initDispatchModule()
        if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            // This accessor returns a non-null type, so both the direct instance and the proxy are
            // cast to IInitDispatchModule.
            initDispatchInternal = AutoTestInvocationHandler(initDispatchInternal).getProxyInstance() as IInitDispatchModule
        }
        return initDispatchInternal
    }

    /**
     * 基础模块
     */
    fun launchModule(): ILaunchModuleInternal? {
        val launchInternal = ComboInternal.launchInternal()
        // The launch module is first asked for the auto-test flag and may then be wrapped by the
        // proxy that this same flag selects.
        return if (ComboInternal.launchInternal()?.isGlobalAutoTest() == true) {
            launchInternal?.let {
                AutoTestInvocationHandler(launchInternal).getProxyInstance() as ILaunchModuleInternal?
            }
        } else {
            launchInternal
        }
    }

    /**
     * Forwards the interceptor to ComboInternal; nothing else in this object keeps a reference to
     * it.
     */
    fun registerInvokeInterceptor(interceptor: IInvokeInterceptor) {
        ComboInternal.registerInvokeInterceptor(interceptor)
    }

    fun registerCallbackInterceptor(interceptor: ICallbackInterceptor) {
        ComboInternal.registerCallbackInterceptor(interceptor)
    }

    /**
     * The result arrives only through resultCallback; if passportPlatformInternal() returns null
     * the callback is never invoked. This path is not wrapped for auto-test.
     */
    fun getCookieTokenCloud(resultCallback: (String) -> Unit){
        ComboInternal.passportPlatformInternal()?.refreshCookieTokenCloud(resultCallback)
    }

    /**
     * Same as getCookieTokenCloud but uses the OS passport platform instance, and likewise does
     * nothing when that instance is null.
     */
    fun getCookieTokenCloudOS(resultCallback: (String) -> Unit){
        ComboInternal.passportPlatformOSInternal()?.refreshCookieTokenCloud(resultCallback)
    }
}
