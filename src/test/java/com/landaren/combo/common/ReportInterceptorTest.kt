/*
 * Checks how ReportInterceptor turns each OkHttp exchange into a report map. The send helper
 * builds a client that puts a ReportInterceptor, which collects reports into seen, ahead of an
 * interceptor that builds the response without any network. Tests therefore shape the status,
 * headers, body, times or a thrown error through the answer builder. One test instead reads the
 * reports that the running game posted to the test server. It shows that real requests are
 * reported and that the report upload itself is not. Each test starts in env 0 with demo_cn.
 */
package com.landaren.combo.common

import com.landaren.combo.TestSupport
import com.landaren.combo.config.ConfigCenter
import com.torvinor.openapi.ComboApplication
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
@Config(application = ComboApplication::class)
class ReportInterceptorTest {
    /**
     * Cleared by every send, so it holds the reports of one request at most.
     */
    private val seen = mutableListOf<Map<String, Any>>()

    /** One request through a ReportInterceptor to an interceptor that answers it; its report or null. */
    private fun send(
        url: String, body: String = """{"a":1}""", headers: Map<String, String> = mapOf(),
        answer: Response.Builder.() -> Unit = {}
    ): Map<String, Any>? {
        seen.clear()
        val client = OkHttpClient.Builder().addInterceptor(object : ReportInterceptor() {
            override fun callbackReport(reportDataMap: MutableMap<String, Any>) {
                seen += reportDataMap
            }
        }).addInterceptor { chain ->
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("")
                .body("{}".toResponseBody()).apply(answer).build()
        }.build()
        client.newCall(Request.Builder().url(url).headers(headers.toHeaders()).post(body.toRequestBody()).build())
            .execute().close()
        // null when the interceptor skipped the request; more than one report would also give
        // null.
        return seen.singleOrNull()
    }

    /**
     * Builds a URL on the current API domain, so that it counts as an SDK request rather than a
     * foreign one.
     */
    private fun url(path: String = "x") = ConfigCenter.currentConfig().apiSDKDomain + path

    @Before
    fun cn() = ConfigCenter.setEnv(0, "demo_cn")

    @Test
    fun reportsEachRequestOfTheClientButNotTheReportsThemselves() {
        TestSupport.startGame()
        // Finds the reports whose network_url matches the configured URL of the given request id.
        fun sent(id: String) = TestSupport.server.reports().filter { it["network_url"]?.asString == ConfigCenter.currentConfig().url(id) }
        TestSupport.await("box config report") { sent("boxConfig").isNotEmpty() }
        val report = sent("boxConfig")[0]
        assertEquals("network", report["module"].asString)
        assertEquals(0, report["code"].asInt)
        assertEquals("200", report["network_status_code"].asString)
        assertTrue(report["network_data"].asString.contains("appsflyer_config"))
        assertTrue(report["net_request_body"].asString.contains("demo_cn"))
        // The request id is a 36-character hex-and-dash id wrapped in square brackets.
        assertTrue(report["tk_request_id"].asString.matches(Regex("\\[[-0-9a-f]{36}]")))
        assertEquals("[cn]", report["network_response_region"].asString)
        // No report is made for the log upload, so reporting does not feed on itself.
        assertTrue(sent("logReport").isEmpty())
    }

    @Test
    fun statusClassesAndTimes() {
        // Status 200 maps to code 0, 204 and 302 to 3, 404 to 1, and 503 to 2. Every status other
        // than 200 also gets a msg naming the status and the URL.
        for ((status, code) in listOf(200 to 0, 204 to 3, 302 to 3, 404 to 1, 503 to 2)) {
            val report = send(url()) { code(status) }!!
            assertEquals("$status", code, report["code"])
            assertEquals("$status", report["network_status_code"])
            assertEquals(if (status == 200) "" else "status_code:$status,url:${url()}", report["msg"])
        }
        // any other domain counts as a domain exception
        val other = send("http://127.0.0.1:9/other")!!
        assertEquals(4, other["code"])
        assertEquals("6", other["network_error_code"])
        // 13 hours plus 5 ms after the epoch is formatted in UTC as 13:00:00.005.
        val times = send(url()) { sentRequestAtMillis(13 * 3600_000L + 5); receivedResponseAtMillis(14 * 3600_000L) }!!
        assertEquals("1970-01-01T13:00:00.005Z", times["sent_request_time"])
        assertEquals("1970-01-01T14:00:00.000Z", times["receive_response_time"])
    }

    @Test
    fun skipHeaders() {
        // The skip_report header suppresses the report entirely.
        send(url(), headers = mapOf("skip_report" to "true"))
        assertTrue(seen.isEmpty())
        // The skip_report_request header keeps the report but drops the request body.
        assertFalse(send(url(), headers = mapOf("skip_report_request" to "true"))!!.containsKey("net_request_body"))
        assertEquals("""{"a":1}""", send(url())!!["net_request_body"])
        // A body that starts with control characters counts as binary and is left out of the
        // report.
        assertFalse(send(url(), body = "\u0000\u0001bin")!!.containsKey("net_request_body"))
    }

    @Test
    fun traceIdRegionAndBodies() {
        // The trace id and region headers are each reported wrapped in square brackets.
        val traced = send(url()) { header("x-trace-id", "t1"); header("x-rpc-ma_passport_region", "os") }!!
        assertEquals("[t1]", traced["tk_request_id"])
        assertEquals("[os]", traced["network_response_region"])
        val plain = send(url())!!
        // Without a trace header the id is empty, and the region key is absent altogether.
        assertEquals("", plain["tk_request_id"])
        assertFalse(plain.containsKey("network_response_region"))
        // A non-JSON body is reported with a json_error message, a binary body as "binary
        // content", and an empty body as "null".
        assertTrue((send(url()) { body("hello".toResponseBody()) }!!["network_data"] as String).contains("json_error"))
        assertEquals("binary content", send(url()) { body("\u0000\u0001bin".toResponseBody()) }!!["network_data"])
        assertEquals("null", send(url()) { body("".toResponseBody()) }!!["network_data"])
    }

    @Test
    fun overseaMasksOrderAndPaymentFieldsAndSkipsLoginUrls() {
        ConfigCenter.setEnv(2, "demo_global")
        val priced = """{"amount":6,"price_tier":"T1","id":"o"}"""
        val reply: Response.Builder.() -> Unit = { body("""{"data":$priced}""".toResponseBody()) }
        // In oversea envs, amount and price_tier are stripped from the request and response bodies
        // of order creation, ignoring the query string, while other fields stay.
        val order = send(url("combo/cashier/order/create?n=1"), """{"order":$priced}""", answer = reply)!!
        assertEquals("""{"order":{"id":"o"}}""", order["net_request_body"])
        assertEquals("""{"data":{"id":"o"}}""", order["network_data"])
        // The payment path strips the same fields, here from the top level of the request body.
        val payment = send(url("combo/cashier/payment/first"), priced, answer = reply)!!
        assertEquals("""{"id":"o"}""", payment["net_request_body"])
        assertEquals("""{"data":{"id":"o"}}""", payment["network_data"])
        // Oversea login URLs produce no report at all.
        assertEquals(null, send(url("combo/passport/login?x=1")))
        // An "lrsag: minor" response header also suppresses the report.
        assertEquals(null, send(url()) { header("lrsag", "minor") })
        ConfigCenter.setEnv(0, "demo_cn")
        // In the CN env the same order path keeps amount in the reported data.
        assertTrue((send(url("combo/cashier/order/create"), answer = reply)!!["network_data"] as String).contains("amount"))
    }

    @Test
    fun exceptionsAreReportedThenRethrown() {
        // A socket timeout maps to error code "3" and any other exception to "5"; both reports use
        // code 4.
        for ((error, errCode) in listOf(SocketTimeoutException("slow") to "3", IllegalStateException("bad") to "5")) {
            val thrown = runCatching { send(url()) { throw error } }.exceptionOrNull()
            // The very exception thrown inside the chain reaches the caller after it has been
            // reported.
            assertSame(error, thrown)
            val report = seen.single()
            assertEquals(4, report["code"])
            assertEquals(errCode, report["network_error_code"])
            assertEquals(error.message, report["msg"])
            // The request body is never attached to an error report.
            assertFalse(report.containsKey("net_request_body"))
        }
    }
}
