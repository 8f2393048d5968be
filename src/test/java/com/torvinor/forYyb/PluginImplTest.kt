/*
 * Tests the YYB channel plug-in through the account module that the running game exposes. YSDKApi
 * has settable fields for the login platform, certification, next pay answer and closing of the
 * login UI, and it keeps a log of calls by name. The result helper turns each asynchronous
 * callback into a value by waiting until an AtomicReference is set; login, pay and ysdkUser all
 * build on it. The verify helper reads back from the test server's reports what the n-th login
 * verify from this device sent and received. Tests cover init, login and teenager status, paying
 * from the balance with recharge, pay answer mapping, logout and exit, and account queries.
 */
package com.torvinor.forYyb

import android.graphics.BitmapFactory
import com.landaren.combo.MHYCombo
import com.landaren.combo.TestSupport
import com.landaren.combo.account.ICNChannelModule
import com.landaren.combo.channel.plugin.AppConfig
import com.landaren.combo.channel.plugin.CNChannelPlatform
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IChannelModule
import com.tencent.ysdk.api.YSDKApi
import com.tencent.ysdk.framework.login.IYsdkLoginCallback
import com.tencent.ysdk.framework.login.IYsdkLoginController
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet
import com.tencent.ysdk.module.antiaddiction.model.CertificationRect
import com.tencent.ysdk.module.pay.PayRet
import com.tencent.ysdk.module.user.UserLoginRet
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class PluginImplTest {
    /**
     * A getter, so that each use fetches the module belonging to the current game start.
     */
    private val account: IChannelModule get() = MHYCombo.accountModule()!!

    @Test
    fun realInitStartsYsdkAndReportsSuccess() {
        TestSupport.startGame()
        // Cleared so that the list holds only the calls made by init, in their order.
        YSDKApi.calls.clear()
        val result = result<String> { done ->
            account.realInit(object : IAccountModule.IAccountModuleInitCallback {
                override fun onSuccess(message: String) = done(message)
                override fun onFailed(code: Int, e: Exception) = done("$code")
            })
        }
        assertEquals("yyb init success", result)
        assertEquals(listOf("init", "start", "setLogEnable:true", "setNotchSupport:true", "setBuglyListener",
            "setScreenCapturer", "regShareCallBack"), YSDKApi.calls)
        // The private appResData field of the plug-in instance holds encoded image bytes, which
        // must decode to a bitmap 48 pixels wide.
        val icon = PluginImpl::class.java.getDeclaredField("appResData").apply { isAccessible = true }
            .get(PluginImpl.getInstance()) as ByteArray
        assertEquals(48, BitmapFactory.decodeByteArray(icon, 0, icon.size).width)
        // Init also sends an init_callback report with code 0.
        TestSupport.await("init report") { TestSupport.reportsOfType("init_callback").any { it.get("code").asInt == 0 } }
    }

    @Test
    fun loginVerifiesTheYsdkUserOnTheServer() {
        TestSupport.startGame()
        val entity = login(1) as IAccountModule.ComboLoginResponseEntity
        val answer = verify(1).second
        assertEquals(answer.getString("open_id"), entity.openId)
        assertEquals(answer.getString("combo_token"), entity.comboToken)
        // The channel token is the YSDK open id, which is separate from the combo open id returned
        // by the server.
        assertEquals(ysdkUser(1).open_id, entity.channel.channelToken)
        assertTrue("onGameLoginSuccess" in YSDKApi.calls)
        assertTrue(login(2) is IAccountModule.ComboLoginResponseEntity)
        // A closed login UI turns the login into a cancel.
        YSDKApi.closeLoginUi = true
        assertEquals("cancel", login(1))
        // An unknown platform gives no open id, which the server refuses.
        assertEquals("-101", login(3))
    }

    @Test
    fun loginSendsTheAccessTokenAndKeepsThePayTokenForOrders() {
        TestSupport.startGame()
        for (platform in 1..2) {
            val user = ysdkUser(platform)
            login(platform)
            // verify(platform) works as an index because each round of the loop adds exactly one
            // login verify.
            val sent = verify(platform).first
            assertEquals(user.open_id, sent.getString("openid"))
            // The access token goes to the server as openkey, while the pay token is kept for
            // order parameters.
            assertEquals(user.accessToken, sent.getString("openkey"))
            val order = account.extensionCreateOrderParams()
            assertEquals(user.payToken, order["openkey"])
            assertEquals(if (platform == 1) "qq" else "weixin", order["account_type"])
        }
    }

    @Test
    fun onlyARealNameMinorIsSentAsTeenager() {
        TestSupport.startGame()
        // Only the first combination counts as a teenager; each of the others differs from it in
        // exactly one field.
        listOf(CertificationRect(0, 1, 1) to true, CertificationRect(0, 1, 0) to false,
            CertificationRect(0, 0, 1) to false, CertificationRect(1, 1, 1) to false
        ).forEachIndexed { i, (certification, teenager) ->
            YSDKApi.certification = certification
            login(1)
            // Each round logs in once, so round i reads the (i + 1)-th verify.
            assertEquals("$certification", teenager, verify(i + 1).first.getBoolean("is_teenager"))
        }
    }

    @Test
    fun paysFromTheBalanceRechargingTheShortfall() {
        TestSupport.startGame()
        login(1)
        YSDKApi.calls.clear()
        // Three distinct order numbers, one for each payment below.
        val orders = List(3) { "order-${System.nanoTime()}" }
        val paid = PayRet(0, 0, 0)
        // An amount of 500 makes 50 Q points. A balance of 100 covers it with no YSDK call, a
        // balance of 20 recharges 30, and no balance with a goods address buys directly.
        assertEquals("0", pay(500, "100", order = orders[0]))
        assertEquals("0", pay(500, "20", ret = paid, order = orders[1]))
        assertEquals("0", pay(500, null, """{"d":"goods-url"}""", paid, orders[2]))
        assertEquals(listOf("recharge:1:30", "buyGoods:1:goods-url"), YSDKApi.calls)
        // Only the two balance payments reach the server's order list; the direct buy adds no
        // order there.
        assertEquals(orders.take(2), TestSupport.server.orders().filter { it in orders })
        // A null amount fails with -109.
        assertEquals("-109", pay(null, null))
        // The server refuses to deduct an order twice.
        assertEquals("-107", pay(500, "100", order = orders[0]))
        assertEquals("商品发放异常，请您稍后尝试重新购买同一商品，并注意不要二次付款。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun rechargesTheShortfallOfTheWholeQPointPrice() {
        TestSupport.startGame()
        login(1)
        YSDKApi.calls.clear()
        // 650 / 100 drops the fraction before the rate of 10: a price of 60 Q points.
        pay(650, "25")
        // Unparsable, negative and empty balances all count as zero, so each recharges the full
        // 60.
        pay(650, "abc")
        pay(650, "-5")
        pay(650, "")
        // A balance equal to the price pays with no recharge.
        assertEquals("0", pay(650, "60"))
        // 99 / 100 is 0, so the price is 0 Q points and the payment succeeds with no YSDK call.
        assertEquals("0", pay(99, null))
        assertEquals(listOf("recharge:1:35", "recharge:1:60", "recharge:1:60", "recharge:1:60"), YSDKApi.calls)
    }

    @Test
    fun buysDirectlyOnlyWithAnAddressAndNoBalance() {
        TestSupport.startGame()
        YSDKApi.calls.clear()
        // A missing order, invalid JSON, no d field and an empty d all fall back to recharging the
        // full 100 (1000 / 100 * 10).
        for (order in listOf(null, "not json", "{}", """{"d":""}""")) pay(1000, null, order)
        // Any balance takes the recharge path even when an address is present: 100 - 5 = 95.
        pay(1000, "5", """{"d":"u"}""")
        // Only an address together with no balance buys directly.
        pay(1000, null, """{"d":"u"}""")
        assertEquals(List(4) { "recharge:1:100" } + "recharge:1:95" + "buyGoods:1:u", YSDKApi.calls)
    }

    @Test
    fun mapsTheYsdkPayAnswer() {
        TestSupport.startGame()
        var autoLogouts = 0
        // Registered so the test can count the automatic logouts triggered by pay answers.
        PluginImpl.getInstance().channelNotifyCallback(object : CNChannelPlatform.IChannelNotifyCallBack {
            override fun onChannelAutoLogout() {
                autoLogouts++
            }
        })
        // With a first field of 0 the second field decides the result; with 1 the third field
        // does, and 3100 gives -107, 4001 gives cancel and any other value gives -109.
        val answers = listOf(PayRet(0, 1, 0) to "cancel", PayRet(0, 2, 0) to "-107", PayRet(0, -1, 0) to "-116",
            PayRet(0, 7, 0) to "-116", PayRet(1, 0, 3100) to "-107", PayRet(1, 0, 4001) to "cancel",
            PayRet(1, 0, 4002) to "-109", PayRet(1, 0, 9) to "-109")
        // The direct-buy path and the recharge path must map the same answers in the same way.
        for (direct in listOf("""{"d":"u"}""", null)) {
            for ((answer, code) in answers) assertEquals("$direct $answer", code, pay(100, null, direct, answer))
        }
        // Both rounds run identical answers, so each round triggers exactly one automatic logout.
        assertEquals(2, autoLogouts)
    }

    @Test
    fun logsOutSwitchesRoleAndExits() {
        TestSupport.startGame()
        YSDKApi.calls.clear()
        val results = mutableListOf<String>()
        val logout = object : IAccountModule.ILogoutCallback {
            override fun onSuccess(message: String) { results += message }
            override fun onFailed(code: Int, e: Exception) { results += "$code" }
            override fun onCancel() { results += "cancel" }
        }
        // Both logout variants and switchRole each call YSDK logout, while exit only reports the
        // end of the game to anti-addiction and then answers with a fixed message.
        account.logout(logout)
        account.logoutWithoutConfirm(logout)
        account.switchRole { results += it }
        account.exitGame(object : IAccountModule.IExitCallback {
            override fun onSuccess(message: String) { results += message }
            override fun onFailed(code: Int, e: Exception) { results += "$code" }
        })
        assertEquals(listOf("yyb logout successfully", "channel logoutWithoutConfirm success",
            "channel switch role success", "yyb do not implement exit"), results)
        assertEquals(listOf("logout", "logout", "logout", "setAntiAddictGameEnd"), YSDKApi.calls)
        // Both logout and exit run without a dialog.
        assertEquals(IChannelModule.LogoutType.LOGOUT_TYPE_NOT_DIALOG, account.logoutType())
        assertEquals(IChannelModule.ExitType.EXIT_TYPE_NOT_DIALOG, account.exitType())
    }

    @Test
    fun answersAccountQueriesForTheSignedInUser() {
        TestSupport.startGame()
        val entity = login(1) as IAccountModule.ComboLoginResponseEntity
        assertEquals(entity.openId, account.loginData.openId)
        assertEquals(entity.comboToken, account.loginData.comboToken)
        assertEquals("${entity.openId.first()}****${entity.openId.last()}", account.asteriskAccountName)
        // hasScanLogin turns true only after the box config has arrived.
        TestSupport.await("box config") { account.hasScanLogin() }
        val ticket = "ticket-${System.nanoTime()}"
        account.openScanCode("""{"ticket":"$ticket"}""")
        TestSupport.await("scan confirmed") { ticket in TestSupport.server.confirmedTickets() }
        // The raw QR data is the parsed JSON of the last scanned code.
        assertEquals(hashMapOf<String, Any>("ticket" to ticket), account.qrCodeRawData)
        val addiction = result<String> { done ->
            (account as ICNChannelModule).checkAntiAddiction(object : ICNChannelModule.IAntiAddictionCallback {
                override fun onSuccess(json: JSONObject) = done("$json")
                override fun onFailed(errorCode: Int, e: Exception) = done("$errorCode")
            })
        }
        // The anti-addiction check succeeds with an empty JSON object.
        assertEquals("{}", addiction)
        YSDKApi.calls.clear()
        account.openUserCenter(object : IAccountModule.IUserCenterCallback {
            override fun onSuccess(message: String) {}
            override fun onFailed(code: Int, message: String) {}
        })
        account.openForum()
        assertTrue(account.hasUserCenter() && account.hasForum())
        // The user center opens the "vplayer" feature and the forum opens "bbs".
        assertEquals(listOf("performFeature:vplayer", "performFeature:bbs"), YSDKApi.calls)
        val user = ysdkUser(1)
        // For QQ, the order parameters combine the pay token, pf and pf_key of the YSDK user with
        // a fixed v of 2.
        assertEquals(mapOf("openkey" to user.payToken, "account_type" to "qq", "pf" to user.pf, "pfkey" to user.pf_key,
            "v" to 2), account.extensionCreateOrderParams())
    }

    /**
     * Waits until the callback delivers a value; T : Any rules out null, so an unset reference
     * always means no answer yet.
     */
    private fun <T : Any> result(start: ((T) -> Unit) -> Unit): T {
        val result = AtomicReference<T>()
        start { result.set(it) }
        TestSupport.await("callback") { result.get() != null }
        return result.get()
    }

    /** The verify entity, "cancel", or the failure code. */
    private fun login(platform: Int): Any = result { done ->
        YSDKApi.loginPlatform = platform
        // The platform was set just before the login, because YSDKApi answers with the user of the
        // current loginPlatform.
        account.login(object : IAccountModule.ILoginCallback {
            override fun onSuccess(message: String, entity: IAccountModule.ComboLoginResponseEntity) = done(entity)
            override fun onFailed(code: Int, e: Exception) = done("$code")
            override fun onCancel() = done("cancel")
        })
    }

    /** The user the YSDK stand-in signs in on this platform, asked directly. */
    private fun ysdkUser(platform: Int): UserLoginRet = result { done ->
        YSDKApi.loginPlatform = platform
        // Asks YSDKApi directly for the user of the platform, so that tests can compare it with
        // what the plug-in sent and kept.
        YSDKApi.loginWithUi(null, AppConfig.gameActivity(), object : IYsdkLoginCallback {
            override fun onYsdkLoginSuccess(ret: UserLoginRet, controller: IYsdkLoginController) = done(ret)
            override fun onYsdkLoginFail(ret: UserLoginRet) = false
            override fun onYsdkLoginKickOut(ret: UserLoginRet) {}
            override fun onYsdkLoginUiClose(ret: UserLoginRet) {}
            override fun onAntiAddictionLoginLimit(ret: AntiAddictRet) {}
            override fun onAntiAddictionTimeLimit(ret: AntiAddictRet) {}
        })
    }

    /** The n-th login verify from this test's device as the server saw it: the channel data sent and the answer. */
    private fun verify(n: Int): Pair<JSONObject, JSONObject> {
        // A function rather than a list, so that each await reads the reports received so far.
        val verifies = {
            TestSupport.server.reports().filter {
                // Filtering on this device's id leaves out verifies from any other device known to
                // the server.
                it.get("network_url")?.asString?.endsWith("login/verify") == true &&
                    SDKInfo.deviceId() in it.get("net_request_body").asString
            }
        }
        TestSupport.await("verify report") { verifies().size >= n }
        val report = verifies()[n - 1]
        // Returns the "data" object of the request body paired with the "data" object of the
        // response.
        return JSONObject(report.get("net_request_body").asString).getJSONObject("data") to
            JSONObject(report.get("network_data").asString).getJSONObject("data")
    }

    /** "0", "cancel" or the failure code. */
    private fun pay(amount: Int?, balance: String?, encodeOrder: String? = null, ret: PayRet? = null,
                    order: String = "order-${System.nanoTime()}"): String = result { done ->
        YSDKApi.nextPayRet = ret
        // The balance travels in the eighth argument, which channelPay names foreignSerial, and
        // the encoded order travels in the ninth.
        account.pay(amount, "p", "n", "d", "role", order, "CNY", balance, encodeOrder, null, null,
            object : IAccountModule.IPayCallback {
                override fun onSuccess(message: String, orderId: String?, updateUserData: Map<String, Any>) = done("0")
                override fun onFailure(code: Int, e: Exception) = done("$code")
                override fun onCancel(message: String?) = done("cancel")
                override fun onUnknown(message: String?) = done("unknown")
            })
    }
}
