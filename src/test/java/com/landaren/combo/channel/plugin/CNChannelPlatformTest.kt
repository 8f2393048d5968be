/*
 * Drives CNChannelPlatform through a subclass whose channel hooks answer at once with a settable
 * code, so each test exercises only the base class's own logic. That logic covers forwarding
 * activity lifecycle calls to YSDKApi, mapping raw pay and logout codes onto IAccountModule
 * callbacks, masking the account name, and deciding when to show scan login. The tests share
 * process-wide state: the YSDKApi call log, SDKData, SDKInfo and the static started count of
 * LifecycleObservable. Each test therefore resets what it reads or restores what it changes.
 */
package com.landaren.combo.channel.plugin

import android.app.Activity
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.tencent.ysdk.api.YSDKApi
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class CNChannelPlatformTest {
    /** Answers every call with [code] at once and records the application hooks. */
    private class TestChannel : CNChannelPlatform() {
        /**
         * The result code that every init, pay and logout hook hands to its callback; tests set it
         * before each call.
         */
        var code = 0
        /**
         * The name handed back to the base class; while it is empty, asteriskAccountName falls
         * back to the masked open id.
         */
        var name = ""
        val events = mutableListOf<String>()
        override fun channelRealInit(callback: InitCallBack) = callback.callInitResult(code, "init")
        override fun channelLogin(callback: ILoginCallBack) = callback.onCancel()
        override fun channelPay(amount: Int?, gameProductId: String?, productName: String?, productDesc: String?,
                                expend: String?, orderId: String?, currency: String?, foreignSerial: String?,
                                encodeOrder: String?, callback: IPayCallBack) = callback.callPayResult(code, "pay")
        override fun channelLogout(callback: ILogoutCallBack) = callback.callLogoutResult(code, "logout")
        override fun getAccountName() = name
        /**
         * Recorded so that the lifecycle test can check that the base class reports the app going
         * forward and then to the background exactly once.
         */
        override fun onAppForward() { events += "forward" }
        override fun onAppBackground() { events += "background" }
    }

    @Test
    fun forwardsTheGameActivityLifecycle() {
        // Resets YSDKApi so that the call list checked below holds only the calls made by this
        // test.
        YSDKApi.reset()
        // init runs before the activity is built, so its lifecycle hooks are already registered
        // when onResume arrives.
        val channel = TestChannel().apply { init(RuntimeEnvironment.getApplication()) }
        // Activities of earlier tests in this JVM were never stopped; start counting afresh.
        LifecycleObservable::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
        val game = Robolectric.buildActivity(Activity::class.java).setup()
        // A result with request code 7, result code 1 and no Intent must reach YSDKApi as
        // "onActivityResult:7:1".
        LifecycleManager.onActivityResult(7, 1, null)
        game.pause().stop().destroy()
        // distinct() lets a call repeat; only the order in which each call first appears is
        // checked.
        assertEquals(listOf("onResume", "onActivityResult:7:1", "onPause", "onStop", "onDestroy"), YSDKApi.calls.distinct())
        // Because the counter was zeroed above, setup takes the started count from 0 to 1, which
        // reports forward, and stop takes it back to 0, which reports background.
        assertEquals(listOf("forward", "background"), channel.events)
    }

    @Test
    fun mapsPayAndLogoutCodes() {
        val channel = TestChannel()
        val results = mutableListOf<String>()
        // Pay codes map as follows: 0 succeeds, -108 cancels, and -107, -109 and -116 fail with
        // their own code.
        for (code in listOf(0, -108, -107, -109, -116)) {
            channel.code = code
            channel.pay(100, "p", "n", "d", "e", "o", "CNY", "0", null, null, null, object : IAccountModule.IPayCallback {
                override fun onSuccess(message: String, orderId: String?, updateUserData: Map<String, Any>) { results += "ok" }
                override fun onFailure(code: Int, e: Exception) { results += "$code" }
                override fun onCancel(message: String?) { results += "cancel" }
                override fun onUnknown(message: String?) { results += "unknown" }
            })
        }
        // Logout code 0 succeeds, and any other code (here -101 and 3) is passed to onFailed
        // unchanged.
        for (code in listOf(0, -101, 3)) {
            channel.code = code
            channel.logout(object : IAccountModule.ILogoutCallback {
                override fun onSuccess(message: String) { results += "ok" }
                override fun onFailed(code: Int, e: Exception) { results += "$code" }
                override fun onCancel() { results += "cancel" }
            })
            // A null callback must be accepted and must add nothing, which is why each logout code
            // appears only once in the expected list.
            channel.logout(null)
        }
        assertEquals(listOf("ok", "cancel", "-107", "-109", "-116", "ok", "-101", "3"), results)
    }

    @Test
    fun masksTheOpenIdAndShowsTheAccountNameAsANickname() {
        val channel = TestChannel()
        // With no signed-in user, the masked name is the empty string.
        SDKData.getInstance().userData = null
        assertEquals("", channel.asteriskAccountName)
        SDKData.getInstance().userData = SDKData.UserData("123456789", "t", JSONObject())
        // The open id 123456789 keeps only its first and last characters, with four asterisks
        // between them.
        assertEquals("1****9", channel.asteriskAccountName)
        // A non-empty account name replaces the open id: up to six characters are shown whole, and
        // "abcdefg" is cut to its first six characters plus "...".
        channel.name = "abcdef"
        assertEquals("abcdef", channel.asteriskAccountName)
        channel.name = "abcdefg"
        assertEquals("abcdef...", channel.asteriskAccountName)
    }

    @Test
    fun hidesScanLoginFromGuestsOnChannelOne() {
        val channel = TestChannel()
        val initData = SDKData.getInstance().initData
        // Saved so that the finally block can put the shared settings back for later tests.
        val saved = Triple(SDKInfo.channelId, SDKInfo.isCloudSubChannel, initData.qrEnabled)
        // Sets up one combination of guest flag (null means no user), channel id 1 or 2, cloud
        // sub-channel and QR switch, then asks the channel for its answer.
        fun scan(guest: Boolean?, channel1: Boolean = true, cloud: Boolean = false, qr: Boolean = true): Boolean {
            SDKData.getInstance().userData = guest?.let { SDKData.UserData("1", "t", JSONObject().put("guest", it)) }
            SDKInfo.channelId = if (channel1) 1 else 2
            SDKInfo.isCloudSubChannel = cloud
            initData.qrEnabled = qr
            return channel.hasScanLogin()
        }
        try {
            // No user shows scan login, and so does a non-guest. A guest sees it only on channel
            // 2. A cloud sub-channel or a QR switch that is off hides it even from a non-guest.
            assertEquals(listOf(true, false, true, true, false, false),
                listOf(scan(null), scan(true), scan(false), scan(true, channel1 = false), scan(false, cloud = true),
                    scan(false, qr = false)))
        } finally {
            SDKInfo.channelId = saved.first
            SDKInfo.isCloudSubChannel = saved.second
            initData.qrEnabled = saved.third
        }
    }
}
