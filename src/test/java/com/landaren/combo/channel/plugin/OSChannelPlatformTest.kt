/*
 * Runs an oversea channel subclass through the public account module. The module table entry
 * "channel" is swapped so that the framework loads TestOSChannel. The test then drives init,
 * login, pay, game enter, both logout variants, role switch, exit and scan login. It checks both
 * the callback messages and what reached the channel hooks. Login goes to the server through
 * ChannelNetRequest.comboLoginVerify and is awaited, while the other hooks answer synchronously.
 * The cached module and the settings entry are process-wide, so both are restored in a finally
 * block.
 */
package com.landaren.combo.channel.plugin

import com.landaren.combo.MHYCombo
import com.landaren.combo.TestSupport
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IChannelModule
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Collections

/** A channel SDK that answers at once; its login goes to the combo server. */
private class TestOSChannel : OSChannelPlatform() {
    /**
     * Synchronized because login answers arrive on another thread. Each hook records its name
     * together with the server and role ids it received.
     */
    val calls = Collections.synchronizedList(mutableListOf<String>())
    /**
     * The value that channelLogoutType returns; it starts as no-implement and is changed before
     * switchRole is called.
     */
    var logoutKind = ChannelLogoutType.LOGOUT_TYPE_NO_IMPLEMENT

    override fun channelRealInit(callback: InitCallBack) = callback.onSuccess("channel ready")

    override fun channelLogin(callback: LoginCallBack) {
        // Signs in as platform 2 with a fixed open id; the server's verify answer becomes the
        // combo login response.
        ChannelNetRequest.comboLoginVerify(JSONObject("""{"platform":2,"openid":"os1","openkey":"k"}"""),
            object : ChannelNetRequest.ComboVerifyCallBack {
                override fun onSuccess(verifyEntity: ChannelNetRequest.ComboLoginVerifyEntity) =
                    callback.onSuccess("signed in", verifyEntity.toComboLoginResponse())
                override fun onCanceled() = callback.onCancel()
                override fun onFailed(code: Int, message: String) = callback.onFailed(code, RuntimeException(message))
            })
    }

    override fun channelPay(amount: Int?, gameProductId: String?, productName: String?, productDesc: String?,
                            expend: String?, orderId: String?, currency: String?, foreignSerial: String?,
                            encodeOrder: String?, serverId: String, serverName: String, roleId: String,
                            roleName: String, roleLevel: String, extData: HashMap<String, String>, callback: PayCallBack) {
        // Records the ids that the base class passes in; the expected "s1" and "r1" come from
        // SDKData game data, not from the empty pay arguments.
        calls += "pay:$amount:$serverId:$roleId"
        callback.onSuccess("paid", orderId, mapOf())
    }

    override fun channelLogout(callback: LogoutCallBack) {
        calls += "logout"
        callback.onSuccess("signed out")
    }

    override fun channelLogoutType() = logoutKind

    override fun channelExitGame(callback: ExitGameCallBack) = callback.onSuccess("bye")

    override fun onGameEnter(serverId: String, serverName: String, roleId: String, roleName: String,
                             roleLevel: String, extData: HashMap<String, String>) {
        calls += "enter:$serverId:$roleId"
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class OSChannelPlatformTest {
    /**
     * Names the test channel in the settings' module table, as a game names its own, and starts the
     * framework again so that it loads it (the module cache still holds the YYB plug-in).
     */
    private fun <T> withTestChannel(block: (IChannelModule, TestOSChannel) -> T): T {
        // The private static module cache of ModulesManager, read through reflection.
        val cache = ModulesManager::class.java.getDeclaredField("modules").apply { isAccessible = true }.get(null)
        val modules = SDKInfo.settings().getJSONObject("modules")
        // Kept so the finally block can put the original channel class name back.
        val yyb = modules.getString("channel")
        try {
            (cache as MutableMap<*, *>).remove("channel")
            modules.put("channel", TestOSChannel::class.java.name)
            // Starting the framework again makes the account module pick up the new channel.
            ComboInternal.init(RuntimeEnvironment.getApplication())
            // The game-facing account module drives the flow, while the loaded module is cast so
            // the test can read its call log and set its logout kind.
            return block(MHYCombo.accountModule()!!, ModulesManager.loadModule("channel") as TestOSChannel)
        } finally {
            (cache as MutableMap<*, *>).remove("channel")
            modules.put("channel", yyb)
        }
    }

    @Test
    fun runsTheAccountFlowOfAnOverseaChannel() = withTestChannel { channel, testChannel ->
        TestSupport.startGame()
        val results = Collections.synchronizedList(mutableListOf<String>())
        channel.realInit(object : IAccountModule.IAccountModuleInitCallback {
            override fun onSuccess(message: String) { results += message }
            override fun onFailed(code: Int, e: Exception) {}
        })
        channel.login(object : IAccountModule.ILoginCallback {
            override fun onSuccess(message: String, entity: IAccountModule.ComboLoginResponseEntity) {
                results += "$message:${entity.openId}:${entity.comboToken}"
            }
            override fun onFailed(code: Int, e: Exception) { results += "${e.message}" }
            override fun onCancel() {}
        })
        // Init answers synchronously and login asynchronously, so the test waits for both
        // messages.
        TestSupport.await("login") { results.size == 2 }
        val user = SDKData.getInstance().userData!!
        assertEquals(listOf("channel ready", "signed in:${user.openId}:${user.token}"), results)
        // The masked name keeps only the first and last characters of the signed-in open id.
        assertEquals("${user.openId.first()}****${user.openId.last()}", channel.getAsteriskAccountName())

        val game = SDKData.getInstance().gameData
        // Set in game data because pay and onGameEnter take the server and role ids from here.
        game.serverId = "s1"
        game.roleId = "r1"
        channel.pay(60, "p1", "gem", "", "", "o1", "USD", "", "", "", "", object : IAccountModule.IPayCallback {
            override fun onSuccess(message: String, orderId: String?, updateUserData: Map<String, Any>) { results += "$message:$orderId" }
            override fun onFailure(code: Int, e: Exception) {}
            override fun onCancel(message: String?) {}
            override fun onUnknown(message: String?) {}
        })
        // The hook still receives s1 and r1, not these arguments.
        channel.onGameEnter("u", "region")
        // Cleared so later tests do not inherit this role.
        game.serverId = ""
        game.roleId = ""
        val logout = object : IAccountModule.ILogoutCallback {
            override fun onSuccess(message: String) { results += message }
            override fun onFailed(code: Int, e: Exception) {}
            override fun onCancel() {}
        }
        // Both variants call channelLogout: the first reports the hook's own message, and the
        // second reports a fixed message from the base class.
        channel.logout(logout)
        channel.logoutWithoutConfirm(logout)
        // With a dialog logout type, switchRole reports success without calling channelLogout; the
        // call log below holds only two logouts.
        testChannel.logoutKind = OSChannelPlatform.ChannelLogoutType.LOGOUT_TYPE_OPEN_DIALOG
        channel.switchRole { results += it }
        channel.exitGame(object : IAccountModule.IExitCallback {
            override fun onSuccess(message: String) { results += message }
            override fun onFailed(code: Int, e: Exception) {}
        })
        // The first two results (init and login) were checked above.
        assertEquals(listOf("paid:o1", "signed out", "channel logoutWithoutConfirm success",
            "channel switch role success", "bye"), results.drop(2))
        assertEquals(listOf("pay:60:s1:r1", "enter:s1:r1", "logout", "logout"), testChannel.calls)

        // Scan login becomes available only after the box config has turned qrEnabled on.
        TestSupport.await("box config") { SDKData.getInstance().initData.qrEnabled }
        assertTrue(channel.hasScanLogin())
        // A unique ticket, so that its confirmation can be found among the server's tickets.
        val ticket = "os-" + System.nanoTime()
        channel.openScanCode("""{"ticket":"$ticket"}""")
        // Waits for the ticket confirmation, the three framework events, and a pay_trace report
        // with step 12.
        TestSupport.await("reports") {
            TestSupport.server.confirmedTickets().contains(ticket) &&
                listOf("game_init_start", "game_init_success", "user_channel_login_success").all { e ->
                    TestSupport.reportsOfType("framework").any { it["event"].asString == e }
                } && TestSupport.reportsOfType("pay_trace").any { it["step"].asInt == 12 }
        }
    }
}
