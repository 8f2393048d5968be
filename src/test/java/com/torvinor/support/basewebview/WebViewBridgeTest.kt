package com.torvinor.support.basewebview

import android.os.Looper
import com.landaren.combo.MHYCombo
import com.landaren.combo.TestSupport
import com.torvinor.module.ua.Rec
import com.torvinor.module.ua.page
import com.torvinor.module.ua.startWithBox
import com.torvinor.module.ua.untracked
import com.torvinor.module.ua.webView
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.basewebview.js.ComboJsInterface
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class WebViewBridgeTest {

    @Test
    fun bridgesAnswerThePageCallbackAndAreReported() {
        startWithBox(untracked)
        MHYCombo.uaModule()!!.showUserAgreement(Rec())
        val webView = page().get().webView()
        val js = shadowOf(webView).getJavascriptInterface("ComboJSInterface") as ComboJsInterface
        fun call(method: String): JSONObject {
            js.postMessage("""{"method":"$method","payload":{},"callback":"cb_$method"}""")
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(script, script.startsWith("cb_$method(") && script.endsWith(")"))
            return JSONObject(script.substringAfter("(").dropLast(1)).also { assertEquals(0, it.getInt("retcode")) }
        }
        val headers = call("getHttpHeader").getJSONObject("data")
        assertEquals("4", headers.getString("x-rpc-app_id"))
        assertEquals("demo_cn", headers.getString("x-rpc-game_biz"))
        assertTrue(call("getMemory").getJSONObject("data").getLong("availableJavaHeapMemory") > 0)

        val reports = { TestSupport.server.reports().filter { it["event"]?.asString.orEmpty().startsWith("webview") } }
        TestSupport.await("reports") { reports().size == 3 }
        val calls = reports().filter { it["event"].asString == "webview_js_bridge_call" }
        assertEquals(setOf("GetHttpHeaderBridge", "GetMemoryBridge"), calls.map { it["bridge"].asString }.toSet())
        assertTrue(calls.all { it["url"].asString == webView.url && it["callback"].asString.startsWith("cb_") })
        val header = reports().single { it["event"].asString == "webview_js_call_combo_get_http_header_callback" }
        assertEquals("user_agreement", header["webview_name"].asString)
        assertTrue(header["data"].asString.contains("demo_cn"))
    }

    @Test
    fun fpsTimerRunsOnThePageOnlyWhenTracked() {
        fun fpsLogs() = ShadowLog.getLogsForTag("ComboWebView").map { it.msg }
        // Frames run only as the clock is advanced, since the counter asks for every next frame.
        ShadowChoreographer.setPaused(true)
        fun frames(ms: Long) = repeat((ms / 16).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        startWithBox(untracked)
        MHYCombo.uaModule()!!.showUserAgreement(Rec())
        page().pause().stop().destroy()
        assertEquals(listOf("init"), fpsLogs())

        startWithBox("webview_track" to true)
        MHYCombo.uaModule()!!.showUserAgreement(Rec())
        val page = page()
        frames(10_500)
        // The 10 s tick comes from the timer's own thread: wait for its reading with the clock held,
        // then draw frames for the reading on close.
        TestSupport.await("fps") { fpsLogs().any { it.startsWith("fps") } }
        frames(160)
        page.pause()
        frames(16)
        page.stop().destroy()
        assertEquals(listOf("init", "init", "startTimer,false", "closeTimer,true"), fpsLogs().filter { !it.startsWith("fps") })
        assertEquals(2, fpsLogs().count { Regex("fps,user_agreement,1,[1-9]\\d*,frames=.*").matches(it) })
    }
}
