/*
 * Wires the SDK's modules together. init creates the init dispatch and launch modules, initializes
 * the channel with the application and then starts AppsFlyer when it is the attribution module.
 * Every module getter asks ModulesManager for its settings name on each call, and an OS channel
 * platform is adapted to IChannelModule through a proxy. The two interceptor lists are the ones
 * AutoTestInvocationHandler reports to.
 */
package com.landaren.combo.framework

import android.app.Application
import com.landaren.combo.attribution.appsFlyer.AppsFlyerHandler
import com.landaren.combo.base.ICallbackInterceptor
import com.landaren.combo.base.IInvokeInterceptor
import com.landaren.combo.channel.plugin.OSChannelPlatform
import com.landaren.combo.interf.IAdReportInternal
import com.landaren.combo.interf.IAttributionModule
import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.IInfoModule
import com.landaren.combo.interf.IInitDispatchModule
import com.landaren.combo.interf.ILaunchModuleInternal
import com.landaren.combo.interf.INoticeModule
import com.landaren.combo.interf.IPassportPlatformInternal
import com.landaren.combo.interf.IShareModule
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.interf.IWaterMarkModule
import com.landaren.combo.interf.IWebViewModule
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Joins the modules: it starts the channel and the attribution module, and hands each module to
 * MHYCombo by its name in the settings.
 */
object ComboInternal {
    /**
     * A copy-on-write list lets proxies iterate while another thread registers, without a lock;
     * each iteration sees a snapshot.
     */
    @JvmField
    val invokeInterceptors = CopyOnWriteArrayList<IInvokeInterceptor>()

    @JvmField
    val callbackInterceptors = CopyOnWriteArrayList<ICallbackInterceptor>()

    /**
     * Reading initDispatchModule() before init throws UninitializedPropertyAccessException.
     */
    private lateinit var initDispatch: InitDispatchModule
    private var launch: LaunchModule? = null

    fun init(app: Application) {
        initDispatch = InitDispatchModule()
        launch = LaunchModule(app)
        // The channel is initialized before attribution starts; any attribution module other than
        // AppsFlyerHandler is not started here.
        accountChannelInternal()?.init(app)
        (attributionInternal() as? AppsFlyerHandler)?.start(app)
    }

    fun initDispatchModule(): IInitDispatchModule = initDispatch

    fun launchInternal(): ILaunchModuleInternal? = launch

    /**
     * A channel that implements IChannelModule is handed on as it is; an OSChannelPlatform, which
     * declares the same methods without implementing it, is reached through a proxy.
     */
    fun accountChannelInternal(): IChannelModule? {
        // IChannelModule is checked first, so a class that is both kinds is handed on directly;
        // each call with an OS platform builds a new proxy.
        return when (val channel = ModulesManager.loadModule("channel")) {
            is IChannelModule -> channel
            is OSChannelPlatform -> Proxy.newProxyInstance(
                IChannelModule::class.java.classLoader,
                arrayOf(IChannelModule::class.java)
            ) { _, method, args ->
                try {
                    // The call is matched on the platform's public method with the same name and
                    // parameter types.
                    channel.javaClass.getMethod(method.name, *method.parameterTypes).invoke(channel, *(args ?: arrayOf()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            } as IChannelModule
            else -> null
        }
    }

    /**
     * A loaded module of another type throws ClassCastException, while null passes through;
     * passportPlatformOSInternal loads the same "passport" entry as passportPlatformInternal.
     */
    fun uaInternal(): IUAModule? = ModulesManager.loadModule("ua") as IUAModule?

    fun noticeInternal(): INoticeModule? = ModulesManager.loadModule("notice") as INoticeModule?

    fun shareInternal(): IShareModule? = ModulesManager.loadModule("share") as IShareModule?

    fun waterMarkModuleInternal(): IWaterMarkModule? = ModulesManager.loadModule("watermark") as IWaterMarkModule?

    fun webViewInternal(): IWebViewModule? = ModulesManager.loadModule("webview") as IWebViewModule?

    fun info(): IInfoModule? = ModulesManager.loadModule("info") as IInfoModule?

    fun attributionInternal(): IAttributionModule? = ModulesManager.loadModule("attribution") as IAttributionModule?

    fun adReportInternal(): IAdReportInternal? = ModulesManager.loadModule("adReport") as IAdReportInternal?

    fun passportPlatformInternal(): IPassportPlatformInternal? =
        ModulesManager.loadModule("passport") as IPassportPlatformInternal?

    fun passportPlatformOSInternal(): IPassportPlatformInternal? =
        ModulesManager.loadModule("passport") as IPassportPlatformInternal?

    fun registerInvokeInterceptor(interceptor: IInvokeInterceptor) {
        // No duplicate check: registering the same interceptor twice makes it hear every call
        // twice.
        invokeInterceptors.add(interceptor)
    }

    fun registerCallbackInterceptor(interceptor: ICallbackInterceptor) {
        callbackInterceptors.add(interceptor)
    }
}
