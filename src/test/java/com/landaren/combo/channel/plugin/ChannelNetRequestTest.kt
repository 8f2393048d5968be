/*
 * Exercises ChannelNetRequest's static calls, first against the game server that TestSupport
 * starts and then against a local HttpServer acting as the cashier. Every callback appends a
 * tagged string to one synchronized list. Tests wait on that list's size with TestSupport.await
 * and then compare its contents. The first test chains login, balance deduction, order check and
 * receipt verify, each step waiting for the one before it, and then checks that both report calls
 * arrive. The second test points the configured sdk_domain at the local cashier and restores it in
 * a finally block.
 */
package com.landaren.combo.channel.plugin

import com.landaren.combo.TestSupport
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.sun.net.httpserver.HttpServer
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.Collections
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class ChannelNetRequestTest {
    /**
     * Synchronized because callbacks append from network threads while the test thread reads the
     * list.
     */
    private val results = Collections.synchronizedList(mutableListOf<String>())

    /**
     * Tags each result with its order number, so that answers to checks running at the same time
     * can be told apart.
     */
    private fun check(orderNo: String) = ChannelNetRequest.viVoCheckOrderStatus(orderNo,
        object : ChannelNetRequest.CheckOrderStatusCallBack {
            override fun onSuccess() { results += "paid:$orderNo" }
            override fun onFailed() { results += "failed:$orderNo" }
        })

    private fun deduct(params: Map<String, Any?>) = ChannelNetRequest.yybRequestDeductBalance(params,
        object : ChannelNetRequest.DeductBalanceCallBack {
            override fun onSuccess() { results += "deducted" }
            override fun onFailed(code: Int, message: String) { results += message }
        })

    @Test
    fun checksAPaidOrderVerifiesAReceiptAndReports() {
        TestSupport.startGame()
        // Login runs first because the deduction below needs the open id and token that login
        // stores in SDKData.
        ChannelNetRequest.comboLoginVerify(JSONObject("""{"platform":1,"openid":"c9","openkey":"k9"}"""),
            object : ChannelNetRequest.ComboVerifyCallBack {
                override fun onSuccess(verifyEntity: ChannelNetRequest.ComboLoginVerifyEntity) { results += "login" }
                override fun onCanceled() {}
                override fun onFailed(code: Int, message: String) { results += message }
            })
        TestSupport.await("login") { results.isNotEmpty() }
        val user = SDKData.getInstance().userData!!
        // A random order number, so the server sees a new order on every run.
        val order = "c-" + UUID.randomUUID()
        deduct(mapOf("order_no" to order, "who" to mapOf("account" to user.openId, "token" to user.token)))
        TestSupport.await("deduct") { results.size == 2 }
        // Checked only after the deduction has landed, so the server already counts this order as
        // paid.
        check(order)
        TestSupport.await("check") { results.size == 3 }
        ChannelNetRequest.iapVerify("receipt-9", "receipt-sign", object : ChannelNetRequest.IapVerifyCallback {
            // The verified receipt is expected to carry exactly one transaction id.
            override fun onSuccess(receipt: ChannelNetRequest.IapVerifyEntity?) { results += "txids:${receipt?.txids?.size}" }
            override fun onFailed(code: Int, message: String?) { results += "$message" }
        })
        TestSupport.await("iap") { results.size == 4 }
        // Each step waited for the one before it, so the order of results is fixed.
        assertEquals(listOf("login", "deducted", "paid:$order", "txids:1"), results)

        ChannelNetRequest.kibanaDataReport(mapOf("type" to "channel_kibana"))
        SDKData.getInstance().gameData.roleId = "r9"
        // The stage argument 2 takes precedence over the map's own "stage" of 1, and the report
        // also carries the map's other entries and the current role id.
        ChannelNetRequest.channelTrack(7, 2, hashMapOf("stage" to 1, "x" to "y"))
        // Cleared straight away, so the expected role id r9 shows that it is captured when the
        // call is made.
        SDKData.getInstance().gameData.roleId = ""
        TestSupport.await("reports") {
            TestSupport.reportsOfType("channel_kibana").isNotEmpty() &&
                TestSupport.reportsOfType("channel_log").any {
                    it["action_id"].asInt == 7 && it["stage"].asInt == 2 && it["x"].asString == "y" && it["role_id"].asString == "r9"
                }
        }
    }

    @Test
    fun cashierPathsAndOrderStatuses() {
        TestSupport.startGame()
        // With no signed-in user the check fails at once, before any await, so this failure path
        // calls back synchronously.
        check("no-user")
        assertEquals(listOf("failed:no-user"), results)
        SDKData.getInstance().userData = SDKData.UserData("1", "t", JSONObject())
        // a cashier that answers each order number as its status, and "err" with an HTTP error
        val paths = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the system pick a free port, which is read back when the domain is built.
        val cashier = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        cashier.createContext("/") { ex ->
            val body = JSONObject(String(ex.requestBody.readAllBytes()))
            // Marks requests that lack the x-rpc-app_id header, so the path comparison below also
            // fails when the headers are missing.
            val headers = if (ex.requestHeaders.containsKey("x-rpc-app_id")) "" else " without headers"
            if (ex.requestURI.path.contains("cashier")) paths += ex.requestURI.path + headers
            // The status field echoes the order number verbatim, so "\"3\"" arrives as the JSON
            // string "3" rather than the number 3.
            val reply = """{"retcode":0,"message":"","data":{"status":${body.optString("order_no", "0")}}}""".toByteArray()
            ex.sendResponseHeaders(if (body.optString("order_no") == "err") 500 else 200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        cashier.start()
        val env = SDKInfo.settings().getJSONObject("envs").getJSONObject("0")
        val domain = env.getString("sdk_domain")
        try {
            // Statuses 3, 906 and 900 count as paid. Statuses 1, 0 and 905, the string "3", and
            // the HTTP 500 caused by "err" all count as failed.
            val statuses = listOf("3", "906", "900", "1", "0", "905", "\"3\"", "err")
            // Runs once without a trailing slash on the domain and once with one; both must give
            // the same paths with no doubled slash.
            for (slash in listOf("", "/")) {
                results.clear()
                env.put("sdk_domain", "http://127.0.0.1:${cashier.address.port}/examplestudio$slash")
                // Applies env 0 again after its sdk_domain was edited, so that requests use the
                // local cashier.
                ConfigCenter.setEnv(0, "demo_cn")
                deduct(mapOf("order_no" to "1"))
                statuses.forEach { check(it) }
                // One deduction plus eight checks gives nine cashier paths and nine results.
                TestSupport.await("statuses") { paths.size == statuses.size + 1 && results.size == statuses.size + 1 }
                assertEquals(setOf("deducted", "paid:3", "paid:906", "paid:900", "failed:1", "failed:0", "failed:905",
                    "failed:\"3\"", "failed:err"), results.toSet())
                // Cashier paths put the env name demo_cn between the domain and "combo".
                assertEquals(setOf("/examplestudio/demo_cn/combo/cashier/cashier/deduct",
                    "/examplestudio/demo_cn/combo/cashier/cashier/checkOrder"), paths.toSet())
                paths.clear()
            }
            ChannelNetRequest.iapVerify("receipt-9", "receipt-sign", object : ChannelNetRequest.IapVerifyCallback {
                override fun onSuccess(receipt: ChannelNetRequest.IapVerifyEntity?) { results += "verified" }
                override fun onFailed(code: Int, message: String?) { results += "$message" }
            })
            TestSupport.await("verify") { "verified" in results }
            // The IAP verify path has no env segment, unlike the cashier paths.
            assertEquals(listOf("/examplestudio/combo/cashier/iap/verify"), paths)
        } finally {
            // Restores the domain and applies the env again, so later tests talk to the normal
            // server.
            env.put("sdk_domain", domain)
            ConfigCenter.setEnv(0, "demo_cn")
            cashier.stop(0)
            SDKData.getInstance().userData = null
        }
    }
}
