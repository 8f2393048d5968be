/*
 * Gives every test the same starting state and a way to wait for work finished on other threads.
 * Results of that work become visible by idling the main looper.
 */
package com.landaren.combo

import android.app.Activity
import android.os.Looper
import com.tencent.ysdk.api.YSDKApi
import com.torvinor.module.platform.data.SDKData
import com.torvinor.standin.server.StandInServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Shared by the tests: the server stand-in, a game activity, and waiting for network callbacks.
 */
object TestSupport {
    /**
     * Each read goes through StandInServer.start().
     */
    val server: StandInServer get() = StandInServer.start()

    /**
     * Starts the server, clears what earlier tests left in the SDK's state and the YSDK stand-in,
     * creates the game activity and runs MHYCombo.init on the CN env.
     */
    fun startGame(env: Int = 0, gameBiz: String = "demo_cn", lang: String = "zh-cn"): Activity {
        // Reports, YSDK state and the signed-in user are cleared before init, so nothing from an
        // earlier test shows through.
        server.clearReports()
        YSDKApi.reset()
        SDKData.getInstance().userData = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        MHYCombo.init(env, gameBiz, lang)
        return activity
    }

    /**
     * Idles the main looper until the condition holds; network callbacks arrive on OkHttp's threads.
     */
    fun await(what: String = "condition", timeoutMs: Long = 5000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling runs main-looper work posted by callbacks before the condition is checked.
            // With the 5000 ms default and 10 ms sleeps, that is roughly 500 rounds before
            // failing.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /**
     * Reports without a type are left out, because their get returns null.
     */
    fun reportsOfType(type: String) = server.reports().filter { it.get("type")?.asString == type }
}
