/*
 * Robolectric tests of MHYCombo start-up in this build. They cover init filling SDKInfo, UAContext
 * and params, the modules shipped, the auto test proxies and their interceptors, the cookie token
 * after login, AppConfig's activities and ChannelLog's levels. Each test gets a fresh
 * ComboApplication, and TestSupport supplies the server, the game activity and the waiting on
 * network callbacks.
 */
package com.landaren.combo

import android.content.res.Configuration
import com.landaren.combo.base.ICallbackInterceptor
import com.landaren.combo.base.IInvokeInterceptor
import com.landaren.combo.channel.plugin.AppConfig
import com.landaren.combo.channel.plugin.ChannelLog
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.torvinor.forYyb.PluginImpl
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.ua.UAContext
import com.torvinor.module.ua.UAModule
import com.torvinor.openapi.ComboApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * Uses ComboApplication as the test application, so its onCreate records the context and the game
 * activity in every test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class StartTest {

    @Test
    fun initSetsEnvGameBizAndLanguageAndLoadsTheBoxConfig() {
        TestSupport.server.boxConfig()["qr_enabled"] = true
        // startGame already runs init on env 2; the next init repeats it with the UA language
        // param added.
        TestSupport.startGame(env = 2, gameBiz = "demo_global", lang = "en-us")
        MHYCombo.init(2, "demo_global", "en-us", mapOf(MHYCombo.EXT_KEY_UA_LANGUAGE to "fr-fr"))
        assertEquals("demo_global", SDKInfo.gameBiz())
        // The expected app id is whatever the env 2 settings hold, and env 2 is an oversea config.
        assertEquals(11, SDKInfo.envInfo.appId)
        assertTrue(ConfigCenter.currentConfig().isOversea)
        assertEquals(2, UAContext.getEnv())
        assertEquals("en-us", UAContext.getLanguage())
        // Extra params are kept as passed, separate from the init language, which UAContext still
        // reports as en-us.
        assertEquals("fr-fr", MHYCombo.params[MHYCombo.EXT_KEY_UA_LANGUAGE])
        // The box config arrives over the network, so the test waits for the qr_enabled value set
        // on the server.
        TestSupport.await("box config") { ConfigCenter.prodConfig().config["qr_enabled"] == true }

        // An empty game biz sets the env alone.
        MHYCombo.init(0, "", "zh-cn")
        // The game biz stays from the earlier init while the env changes, and an init without
        // params leaves them empty.
        assertEquals("demo_global", SDKInfo.gameBiz())
        assertEquals(0, SDKInfo.env())
        assertTrue(MHYCombo.params.isEmpty())
    }

    @Test
    fun modulesAreTheOnesThisBuildShips() {
        assertSame(PluginImpl.getInstance(), MHYCombo.accountModule())
        assertTrue(MHYCombo.uaModule() is UAModule)
        assertTrue(MHYCombo.attributionModule() != null && MHYCombo.launchModule() != null)
        // The elvis chain passes only when all four are null.
        assertNull(MHYCombo.noticeModule() ?: MHYCombo.shareModule() ?: MHYCombo.downloadModule() ?: MHYCombo.info())
    }

    @Test
    fun autoTestProxiesTellTheInterceptorsAndKeepTheAnswers() {
        TestSupport.startGame()
        val invoked = mutableListOf<String>()
        val calledBack = mutableListOf<String>()
        MHYCombo.registerInvokeInterceptor(object : IInvokeInterceptor {
            override fun onInvoke(className: String, methodName: String, args: Array<out Any?>?) {
                invoked += methodName
            }
        })
        MHYCombo.registerCallbackInterceptor(object : ICallbackInterceptor {
            override fun onCallback(className: String, methodName: String, args: Array<out Any?>?) {
                calledBack += methodName
            }
        })
        // With global auto test on, accountModule returns a proxy that reports each call and
        // callback to the interceptors. The finally block turns it off so later calls get the
        // plugin itself.
        MHYCombo.setGlobalAutoTest(true)
        try {
            val account = MHYCombo.accountModule()!!
            assertNotSame(PluginImpl.getInstance(), account)
            assertTrue(account.hasForum())
            var exited = ""
            account.exitGame(object : IAccountModule.IExitCallback {
                override fun onSuccess(message: String) {
                    exited = message
                }

                override fun onFailed(code: Int, e: Exception) {}
            })
            assertEquals("yyb do not implement exit", exited)
            // Both the invoke and the callback are recorded, in call order.
            assertEquals(listOf("hasForum", "exitGame"), invoked)
            assertEquals(listOf("onSuccess"), calledBack)
            assertNull(MHYCombo.noticeModule())
        } finally {
            MHYCombo.setGlobalAutoTest(false)
        }
    }

    @Test
    fun cookieTokenComesFromThePassportForTheSignedInUser() {
        TestSupport.startGame()
        MHYCombo.accountModule()!!.login(object : IAccountModule.ILoginCallback {
            override fun onSuccess(message: String, entity: IAccountModule.ComboLoginResponseEntity) {}
            override fun onFailed(code: Int, e: Exception) {}
            override fun onCancel() {}
        })
        // Login finishes through network callbacks, so the test waits for user data before asking
        // for the cookie token.
        TestSupport.await("login") { SDKData.getInstance().userData != null }
        var token: String? = null
        MHYCombo.getCookieTokenCloud { token = it }
        TestSupport.await("cookie token") { !token.isNullOrEmpty() }
    }

    @Test
    fun appConfigGivesTheGameAndCurrentActivity() {
        val game = TestSupport.startGame()
        val other = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        // The first activity built is the game activity; the later one, which resumed last, is the
        // current activity.
        assertSame(game, AppConfig.gameActivity())
        assertSame(other, AppConfig.currentActivity())
        assertEquals(Configuration.ORIENTATION_PORTRAIT, AppConfig.getOrientation())
        assertEquals("Combo YYB", AppConfig.getApplicationName())
    }

    @Test
    fun channelLogTakesComboLogLevelsAndNamesTheCaller() {
        ComboLog.allowD = true
        try {
            MHYCombo.accountModule()!!.init(ComboApplication.getContext() as android.app.Application)
            assertTrue(ChannelLog.allowD)
            ShadowLog.clear()
            ChannelLog.d("hello")
            // ChannelLog's tag is Channel_ followed by the calling class, the method name and an
            // opening bracket.
            val tag = ShadowLog.getLogs().last { it.msg == "hello" }.tag
            assertTrue(tag, tag.startsWith("Channel_StartTest.channelLogTakesComboLogLevelsAndNamesTheCaller("))
        } finally {
            // Both flags are reset so debug logging does not carry into other tests.
            ComboLog.allowD = false
            ChannelLog.allowD = false
        }
    }
}
