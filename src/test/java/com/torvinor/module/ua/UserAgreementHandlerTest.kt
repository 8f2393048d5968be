package com.torvinor.module.ua

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.landaren.combo.MHYCombo
import com.landaren.combo.TestSupport
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IUAModule
import com.sun.net.httpserver.HttpServer
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Records the agreement callbacks in order. */
internal class Rec : IUAModule.IUACallback {
    val events = CopyOnWriteArrayList<String>()
    override fun onSkip(message: String) { events += "skip" }
    override fun onShown() { events += "shown" }
    override fun onAccept() { events += "accept" }
    override fun onRefuse() { events += "refuse" }
    override fun onActivityFinish(isAccepted: Boolean) { events += "finish:$isAccepted" }
}

/** Builds the agreement page from the intent the SDK started last. */
internal fun page() = Robolectric.buildActivity(
    UserAgreementActivity::class.java,
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
).setup()

internal fun Activity.press(text: String) = ArrayList<View>()
    .also { window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

internal fun Activity.webView() =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView

/**
 * Sets box config values on the server, starts the game and waits until the SDK has loaded them.
 * Without webview_track the page's FPS counter, which asks for every next frame, stays off, so
 * idling the main looper ends.
 */
internal fun startWithBox(vararg box: Pair<String, Any>, env: Int = 0, gameBiz: String = "demo_cn", lang: String = "zh-cn") {
    TestSupport.server.boxConfig().putAll(box)
    TestSupport.startGame(env, gameBiz, lang)
    TestSupport.await("box config") { box.all { (key, value) -> ConfigCenter.prodConfig().config[key] == value } }
}

internal val untracked = "webview_track" to false

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class UserAgreementHandlerTest {
    private val repo get() = ServiceLocator.provideUaRepository()
    private val ua get() = MHYCombo.uaModule()!!

    @Test
    fun withoutTokenShowsRefusesHidesAcceptsThenSkips() {
        startWithBox(untracked)
        TestSupport.server.setAgreementVersion(1, 0)
        val rec = Rec()
        ua.showUserAgreementWithParams("""{"env":"0","language":"en-us","game_biz":"demo_cn"}""", rec)
        var page = page()
        assertTrue(page.get().webView().url!!.endsWith("/examplestudio/ua/index.html?lang=en-us"))
        TestSupport.await("compare") { repo.getExternalUserAgreementInfo() != null }
        page.get().press("Refuse")
        assertEquals(1, repo.getExternalUserAgreementInfo()!!.needShow)
        page.pause().stop().destroy()

        ua.showUserAgreement(rec)
        page = page()
        ua.hide()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page.get().isFinishing)
        page.pause().stop().destroy()

        ua.showUserAgreement(rec)
        page = page()
        page.get().press("Accept")
        assertEquals(UserAgreementCacheEntity(1, 0, -1, false), repo.getExternalUserAgreementInfo())
        page.pause().stop().destroy()

        ua.showUserAgreement(rec)
        assertEquals(
            listOf("shown", "refuse", "finish:false", "shown", "finish:false", "shown", "accept", "finish:true", "skip"),
            rec.events
        )
    }

    @Test
    fun v2ShowsOnAnEarlyReplyAndSkipsOnAnEarlyTimeout() {
        val params = """{"env":"0","language":"zh-cn"}"""
        startWithBox("launch_user_agreement_timeout" to 5.0)
        TestSupport.server.setAgreementVersion(1, 0)
        val first = Rec()
        ua.showUserAgreementWithParamsV2(params, first)
        TestSupport.await("reply") { first.events.isNotEmpty() }
        assertEquals(UserAgreementCacheEntity(1, 0, 1, false), repo.getExternalUserAgreementInfo())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(listOf("shown"), first.events)

        repo.saveExternalUserAgreementInfo(UserAgreementCacheEntity(1, 0, -1, false))
        TestSupport.server.setAgreementVersion(2, 0)
        startWithBox("launch_user_agreement_timeout" to 0.0)
        val second = Rec()
        ua.showUserAgreementWithParamsV2(params, second)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("skip"), second.events)
        TestSupport.await("late reply") { repo.getExternalUserAgreementInfo()!!.major == 2L }
        assertEquals(UserAgreementCacheEntity(2, 0, 1, true), repo.getExternalUserAgreementInfo())
        TestSupport.server.boxConfig()["launch_user_agreement_timeout"] = 2
    }

    @Test
    fun compareMapsTheServerVersionIntoTheCache() {
        TestSupport.startGame()
        fun compare(cache: UserAgreementCacheEntity?, major: Long, minimum: Long, expected: UserAgreementCacheEntity) {
            TestSupport.server.setAgreementVersion(major, minimum)
            cache?.let { repo.saveExternalUserAgreementInfo(it) }
            ua.showUserAgreement(Rec())
            TestSupport.await("compare") {
                repo.getExternalUserAgreementInfo()?.let { it.major == major && it.minimum == minimum } == true
            }
            assertEquals(expected, repo.getExternalUserAgreementInfo())
        }
        compare(null, 1, 0, UserAgreementCacheEntity(1, 0, 1, false))
        compare(UserAgreementCacheEntity(1, 0, -1, false), 2, 0, UserAgreementCacheEntity(2, 0, 1, true))
        compare(UserAgreementCacheEntity(2, 0, -1, false), 2, 1, UserAgreementCacheEntity(2, 1, -1, false))
        compare(UserAgreementCacheEntity(2, 1, 1, false), 3, 0, UserAgreementCacheEntity(3, 0, 1, false))
    }

    @Test
    fun badParamsEndInSkip() {
        TestSupport.startGame()
        val rec = Rec()
        for (params in listOf(null, "{", """{"language":"zh-cn"}""", """{"env":"0","language":""}""", """{"env":"x","language":"zh-cn"}""")) {
            ua.showUserAgreementWithParams(params, rec)
            ua.showUserAgreementWithParamsV2(params, rec)
        }
        ua.setEnable(true)
        ua.showWithToken("", rec)
        ua.showWithToken("""{"token":"t"}""", rec)
        TestSupport.startGame(2, "demo_global", "en-us")
        ua.showWithToken("""{"uid":"bad1"}""", rec)
        ua.showWithToken("""{"uid":"bad1","token":"t"}""", rec)
        assertEquals(List(14) { "skip" }, rec.events)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun withTokenSkipsWhenDisabledAndShowsTheCnPage() {
        startWithBox(untracked)
        TestSupport.server.setAgreementVersion(1, 0)
        val token = """{"uid":"u1","token":"t1"}"""
        val rec = Rec()
        ua.setEnable(false)
        ua.showWithToken(token, rec)
        TestSupport.await("compare") { repo.getInternalUserAgreementInfo("u1") != null }
        ua.setEnable(true)
        ua.showWithToken(token, rec)
        val page = page()
        assertEquals("u1", page.get().intent.getStringExtra(UserAgreementActivity.EXTRA_UID))
        page.get().press("Accept")
        assertEquals(UserAgreementCacheEntity(1, 0, -1, false), repo.getInternalUserAgreementInfo("u1"))
        assertNull(repo.getExternalUserAgreementInfo())
        ua.showWithToken(token, rec)
        assertEquals(listOf("skip", "shown", "accept", "skip"), rec.events)
    }

    @Test
    fun overseaPageSendsTheMarketingChoiceOnAccept() {
        startWithBox(untracked, env = 2, gameBiz = "demo_global", lang = "en-us")
        val server = TestSupport.server
        val version = server.marketingOperations().size + 1L
        server.setMarketingAgreementVersion(version)
        var login: IAccountModule.ComboLoginResponseEntity? = null
        MHYCombo.accountModule()!!.login(object : IAccountModule.ILoginCallback {
            override fun onSuccess(message: String, entity: IAccountModule.ComboLoginResponseEntity) { login = entity }
            override fun onFailed(code: Int, e: Exception) = fail("login $code $e")
            override fun onCancel() = fail("login cancelled")
        })
        TestSupport.await("login") { login != null }
        val uid = login!!.openId
        val rec = Rec()
        ua.setEnable(true)
        ua.showWithToken(JSONObject(mapOf("uid" to uid, "token" to login!!.comboToken, "country_code" to "US")).toString(), rec)
        TestSupport.await("page") { rec.events.isNotEmpty() && repo.getInternalUserAgreementInfo(uid) != null }
        val page = page()
        page.get().press("marketing")
        page.get().press("Accept")
        TestSupport.await("operation") { server.marketingOperations().any { it["uid"].asString == uid } }
        val op = server.marketingOperations().single { it["uid"].asString == uid }
        assertEquals(listOf("1", "$version", "ACCEPT"), listOf("agreement_id", "agreement_version", "operation").map { op[it].asString })
        assertEquals(listOf("shown", "accept"), rec.events)
    }

    @Test
    fun overseaPageShowsADueAgreementWhenTheMarketingInfoIsEmpty() {
        startWithBox(untracked, env = 2, gameBiz = "demo_global", lang = "en-us")
        // a server that answers every call with an empty body
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        empty.createContext("/") { ex ->
            ex.requestBody.readAllBytes()
            val reply = """{"retcode":0,"message":"","data":null}""".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        empty.start()
        val env = SDKInfo.settings().getJSONObject("envs").getJSONObject("2")
        val domain = env.getString("sdk_domain")
        try {
            env.put("sdk_domain", "http://127.0.0.1:${empty.address.port}/")
            ConfigCenter.setEnv(2, "demo_global")
            repo.saveInternalUserAgreementInfo("u2", UserAgreementCacheEntity(1, 0, 1, true))
            val rec = Rec()
            ua.setEnable(true)
            ua.showWithToken("""{"uid":"u2","token":"t2","country_code":"US"}""", rec)
            TestSupport.await("page") { rec.events.isNotEmpty() }
            assertEquals(listOf("shown"), rec.events)
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            assertEquals(listOf(true, true), listOf(UserAgreementActivity.EXTRA_SHOW, UserAgreementActivity.EXTRA_UPDATED)
                .map { intent.getBooleanExtra(it, false) })
        } finally {
            env.put("sdk_domain", domain)
            ConfigCenter.setEnv(2, "demo_global")
            empty.stop(0)
        }
    }
}
