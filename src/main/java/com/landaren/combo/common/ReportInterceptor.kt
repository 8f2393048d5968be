/*
 * Intercepts each OkHttp call to build and send a network report through H5LogProxy.alarm.
 * `intercept` captures a text copy of the request body before sending and calls `needReport` to
 * decide whether to report. On success it sorts the status code into an alarm code, reads the
 * trace id and region headers, and parses a buffered copy of the response body. Both paths end in
 * `reportNetworkAlarm`, which assembles a string-keyed map and redacts selected fields for oversea
 * configs. It then passes the map to the overridable `callbackReport` before sending it. Failures
 * are reported under exception codes and then rethrown unchanged.
 */
package com.landaren.combo.common

import com.torvinor.support.constants.KibanaAlarmCode
import com.torvinor.support.constants.NetworkErrCode
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.trace.KibanaAlarmConfig
import com.landaren.platform.utilities.LogRetentionHelper

import java.io.EOFException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.connection.RouteException

import okio.Buffer

import org.json.JSONException
import org.json.JSONObject

/**
 * Interceptor for network report event.
 */
open class ReportInterceptor : Interceptor {
    private val utf8 = Charset.forName("UTF-8")
    /**
     * Stored as the reported response data in place of a body whose first bytes fail
     * `isPlaintext`.
     */
    private val binaryTips = "binary content"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // These locals are shared with `onCaptureException`, so a failure after headers or body
        // were read still reports the values gathered up to that point.
        var networkErr: NetworkErrCode = NetworkErrCode.NO_ERROR

        var alarmCode: KibanaAlarmCode = KibanaAlarmCode.CODE_SUCCESS
        var alarmMsg: String = ""

        var httpStatusCode: String = "0"
        var requestId: String = ""
        var responseBody: Any? = null
        var requestBody = ""
        var sendRequestMillis: Long = 0
        var receiveResponseMillis: Long = 0
        var region = ""

        // Runs for any exception from `intercept`, including ones thrown after `chain.proceed`
        // returned. It maps the exception type to an error code, checking subclasses before
        // `IOException`. Because the response is absent, `needReport` sees a null response, and
        // the report carries no timing or request body. A null exception message is reported as
        // the text "null".
        fun onCaptureException(e: Exception) {
            networkErr = when(e) {
                is RouteException -> NetworkErrCode.ROUTE_EXCEPTION
                is UnknownHostException -> NetworkErrCode.HOST_EXCEPTION
                is SocketTimeoutException -> NetworkErrCode.TIMEOUT_EXCEPTION
                is IOException -> NetworkErrCode.IO_EXCEPTION
                else -> NetworkErrCode.UNKONOWN_EXCEPTION
            }

            alarmCode = if (networkErr != NetworkErrCode.NO_ERROR) KibanaAlarmCode.CODE_NET_EXCEPTION else alarmCode

            if (needReport(request = request, response = null, e = e)) {
                val url = request.url.toUrl().toString()
                val data = e.message.toString()
                reportNetworkAlarm(alarmCode.code, data, requestId, url, region, httpStatusCode, networkErr.code,
                    responseBody)
            }
        }

        try {
            // Read before `proceed`, because a body that can only be written once is skipped
            // inside `assembleRequestBody` and must still reach the network intact.
            requestBody = assembleRequestBody(request)

            val response = chain.proceed(request)
            // When reporting is off, the response is returned untouched and no header or body
            // parsing happens.
            if (!needReport(request, response, null)) return response
            val url = request.url.toUrl().toString()
            httpStatusCode = response.code.toString()

            val statusCode = response.code
            // Only exactly 200 counts as success. For example, 201 or 302 becomes CODE_NET_OTHER,
            // 404 becomes CODE_NET_4XX and 503 becomes CODE_NET_5XX.
            alarmCode = when(statusCode) {
                 200 -> KibanaAlarmCode.CODE_SUCCESS
                 in 400 until 500 -> KibanaAlarmCode.CODE_NET_4XX
                 in 500 until 600 -> KibanaAlarmCode.CODE_NET_5XX
                 else -> KibanaAlarmCode.CODE_NET_OTHER
             }

            // A success report carries an empty message, while every other status carries the code
            // and URL.
            alarmMsg = if (alarmCode != KibanaAlarmCode.CODE_SUCCESS) {
                "status_code:$httpStatusCode,url:$url"
            } else {
                ""
            }

            val headers = response.headers
            // The multimap value is a list, so the stored id is that list's string form, e.g.
            // "[abc]" for a single header value.
            requestId = if (headers.toMultimap().containsKey("x-trace-id")) {
                headers.toMultimap()["x-trace-id"].toString()
            } else ""

            region = if (headers.toMultimap().containsKey("x-rpc-ma_passport_region")) {
                headers.toMultimap()["x-rpc-ma_passport_region"].toString()
            } else ""

            val body = response.body
            // Any Content-Encoding other than identity, gzip included, leaves `responseBody` null,
            // and it is then reported as "null".
            if (!response.headers.bodyEncoded() && body != null) {
                val source = body.source()
                // Pulls the whole response body into the source's buffer and reads from a clone of
                // it, so the caller can still read the full body after this interceptor returns.
                source.request(Long.MAX_VALUE) // Buffer the entire body.
                val buffer = source.buffer

                var charset: Charset = utf8
                val contentType = body.contentType()
                if (contentType != null) {
                    // Falls back to UTF-8 when the content type names no charset.
                    charset = contentType.charset(utf8) ?: utf8
                }

                // An unknown length of -1 still enters this branch; only a declared empty body is
                // skipped.
                if (body.contentLength() != 0L) {
                    if (isPlaintext(buffer)) {
                        try {
                            val responseData = buffer.clone().readString(charset)
                            // Non-JSON text does not fail the call: the parse error message is
                            // reported in a `json_error` object instead.
                            responseBody = JSONObject(responseData)
                        } catch (e: JSONException) {
                            val jsonError = JSONObject()
                            jsonError.put("json_error", e.message)
                            responseBody = jsonError
                        }
                    } else {
                        responseBody = binaryTips
                    }
                }
            }

            // The body is reported only when the request lacks the header `skip_report_request`
            // with the value "true", although it was already captured before sending.
            val needReportRequestBody = request.header("skip_report_request") != "true"
            val requestData = if (needReportRequestBody) requestBody else ""

            sendRequestMillis = response.sentRequestAtMillis
            receiveResponseMillis = response.receivedResponseAtMillis
            reportNetworkAlarm(alarmCode.code, alarmMsg, requestId, url, region, httpStatusCode, networkErr.code,
                responseBody, sendRequestMillis, receiveResponseMillis, requestData)

            return response
        } catch (e: Exception) {
            onCaptureException(e)
            throw e
        }
    }

    /**
     * Returns the request body as text, or "" when there is no body, the encoding is neither
     * identity nor gzip, the body is duplex or one-shot, or its leading bytes are not plaintext.
     * Duplex and one-shot bodies are skipped because writing them here would consume them before
     * `proceed` sends them.
     */
    private fun assembleRequestBody(request: Request): String {
        val requestBody = request.body ?: return ""

        // Content-Encoding
        if (request.headers.bodyHasUnknownEncoding()) return ""
        // duplexRequestBody or OneShot
        if (requestBody.isDuplex()) return ""
        if (requestBody.isOneShot()) return ""

        val requestBuffer = Buffer()
        requestBody.writeTo(requestBuffer)

        val contentType = requestBody.contentType()
        // Uses the content type's charset when it declares one, otherwise UTF-8.
        val charset: Charset = contentType?.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8

        return if (isPlaintext(requestBuffer)) {
            requestBuffer.readString(charset)
        } else {
            return ""
        }
    }

    /**
     * Open so subclasses can change the reporting rule. The `skip_report` header set to "true"
     * always wins. Oversea configs skip the login, token-verify and third-party login URLs, and
     * also skip any response whose `lrsag` header parses as MINOR. Other configs defer to
     * `KibanaAlarmConfig` with the status code, which is null on the exception path.
     */
    open fun needReport(request: Request, response: Response?, e: java.lang.Exception?): Boolean {
        if ("true" == request.header("skip_report")) return false

        return if (ConfigCenter.currentConfig().isOversea) {
            // 海外跳过部分接口
            // 已经确认不需要上报的
            val skip = try {
                // The skip URLs are looked up on every call, with the trailing "?" stripped so
                // that prefix matching works against full request URLs.
                val skipUrlSet = setOf(
                    ConfigCenter.currentConfig().url("loginUrl").removeSuffix("?"),
                    ConfigCenter.currentConfig().url("tokenVerify").removeSuffix("?"),
                    ConfigCenter.currentConfig().url("loginByThirdparty").removeSuffix("?")
                )

                skipUrlSet.any {
                    request.url.toUrl().toString().startsWith(it, false)
                }
            } catch (e: Throwable) {
                // If the config lookup throws, the request is treated as skipped and no report is
                // sent.
                true
            }

            if (skip) return false


            var logRetentionType: String? = null

            response?.let {
                // Stays null when there is no response, which is the exception path.
                logRetentionType = it.headers["lrsag"]
            }

            val lrsag = LogRetentionHelper.Lrsag.fromString(logRetentionType)

            // 不需要上报
            if (lrsag == LogRetentionHelper.Lrsag.MINOR) {
                false
            } else {
                true
            }

        } else {
            val url = request.url.toUrl().toString()
            val statusCode = response?.code

            // 非oversea,根据rule来排除上报
            KibanaAlarmConfig.needReport(statusCode, url)
        }
    }

    /**
     * Checks at most the first 64 bytes and at most 16 code points. A control character other than
     * whitespace means binary data. For example, a 10-byte buffer copies 10 bytes and stops early
     * when the prefix is exhausted. The source buffer is copied, not consumed, so its content
     * stays readable.
     */
    private fun isPlaintext(buffer: Buffer): Boolean {
        try {
            val prefix = Buffer()
            val byteCount = if (buffer.size < 64) buffer.size else 64
            buffer.copyTo(prefix, 0, byteCount)
            for (i in 0..15) {
                if (prefix.exhausted()) {
                    break
                }
                val codePoint = prefix.readUtf8CodePoint()
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false
                }
            }
            return true
        } catch (e: EOFException) {
            // A multi-byte character split at the 64-byte cut also lands here and is treated as
            // binary.
            return false // Truncated UTF-8 sequence.
        }
    }

    private fun Headers.bodyEncoded(): Boolean {
        val contentEncoding = this["Content-Encoding"]
        // A missing header or the value identity means the body is readable as it is.
        return contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
    }

    private fun Headers.bodyHasUnknownEncoding(): Boolean {
        val contentEncoding = this["Content-Encoding"] ?: return false
        // Gzip is accepted here, so only encodings other than identity and gzip cause the request
        // body to be skipped.
        return !contentEncoding.equals("identity", ignoreCase = true) &&
            !contentEncoding.equals("gzip", ignoreCase = true)
    }

    /**
     * callback for report data.
     *
     * @param reportDataMap report data.
     */
    open fun callbackReport(reportDataMap: MutableMap<String, Any>) {}

    /**
     *
     *
     * @param tkCode error code
     * @param tkMessage error msg
     * @param tkReqId 网络请求号
     * @param url url 地址
     * @param region 请求url后的 region
     * @param httpCode 网络请求状态码，类似 404、500
     * @param errCode 网络请求错误码(堆栈异常的错误码)
     * @param responseData 服务器Body内容
     * @param sendRequestMillis 发送请求时毫秒时间戳
     * @param receiveResponseMillis 收到请求时毫秒时间戳
     */
    private fun reportNetworkAlarm(
        tkCode: Int,
        tkMessage: String,
        tkReqId: String,
        url: String,
        region: String,
        httpCode: String,
        errCode: String,
        responseData: Any?,
        sendRequestMillis: Long = 0,
        receiveResponseMillis: Long = 0,
        requestBody: String = ""
    ) {
        var code = tkCode
        var errCode = errCode

        // A URL containing neither substring is reported with the network-exception code and
        // DOMAIN_EXCEPTION, whatever code the caller passed.
        if (!url.contains("examplestudio") && !url.contains("exampleworld")) {
            code = KibanaAlarmCode.CODE_NET_EXCEPTION.code
            errCode = NetworkErrCode.DOMAIN_EXCEPTION.code
        }

        val reportDataMap = mutableMapOf<String, Any>(
            "tk_request_id" to tkReqId,
            "network_url" to url,
            "network_status_code" to httpCode,
            "network_error_code" to errCode,
            "network_data" to responseData.toString()
        )

        if (region.isNotEmpty()) {
            reportDataMap["network_response_region"] = region
        }

        // Removes `amount` and `price_tier` from the response's `data` object for the create-order
        // and first-payment URLs. `runCatching` keeps the unredacted text if parsing fails, e.g.
        // for the binary placeholder.
        kotlin.runCatching {
            if (ConfigCenter.currentConfig().isOversea &&
                (url.startsWith(ConfigCenter.currentConfig().url("createOrder").removeSuffix("?"), false) ||
                url.startsWith(ConfigCenter.currentConfig().url("firstPayment").removeSuffix("?"), false))) {
                val response = responseData.toString()
                val jsonObject = Gson().fromJson(response, JsonObject::class.java)
                val data = jsonObject.get("data")
                if (data is JsonObject) {
                    data.remove("amount")
                    data.remove("price_tier")
                }
                reportDataMap["network_data"] = jsonObject.toString()
            }
        }

        // A zero timestamp, as on the exception path, adds no timing keys. Positive values are
        // stored both raw and formatted as GMT in the `yyyy-MM-dd'T'HH:mm:ss.SSS'Z'` pattern.
        if (sendRequestMillis > 0) {
            val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }
            val sendRequestTimeString = timeFormat.format(Date(sendRequestMillis))
            reportDataMap["sent_request_millis"] = sendRequestMillis.toString()
            reportDataMap["sent_request_time"] = sendRequestTimeString
        }

        if (receiveResponseMillis > 0) {
            val timeFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
                timeZone = TimeZone.getTimeZone("GMT")
            }
            val receiveResponseTimeString = timeFormat.format(Date(receiveResponseMillis))
            reportDataMap["receive_response_millis"] = receiveResponseMillis.toString()
            reportDataMap["receive_response_time"] = receiveResponseTimeString
        }

        if (requestBody.isNotEmpty()) {
            reportDataMap["net_request_body"] = requestBody

            // Redacts the request body per URL: order amount and price tier for create-order,
            // top-level amount and price tier for first-payment, and `receipt` for verify-receipt
            // when `subChannelId()` is 4. A parse failure keeps the body as captured.
            kotlin.runCatching {
                if (ConfigCenter.currentConfig().isOversea) {
                    if (url.startsWith(ConfigCenter.currentConfig().url("createOrder").removeSuffix("?"), false)) {
                        val jsonObject = Gson().fromJson(requestBody, JsonObject::class.java)
                        val order = jsonObject.get("order")
                        if (order is JsonObject) {
                            order.remove("amount")
                            order.remove("price_tier")
                        }
                        reportDataMap["net_request_body"] = jsonObject.toString()
                    }
                    if (url.startsWith(ConfigCenter.currentConfig().url("firstPayment").removeSuffix("?"), false)) {
                        val jsonObject = Gson().fromJson(requestBody, JsonObject::class.java)
                        jsonObject.remove("amount")
                        jsonObject.remove("price_tier")
                        reportDataMap["net_request_body"] = jsonObject.toString()
                    }
                    if (SDKInfo.subChannelId() == 4 && url.startsWith(ConfigCenter.currentConfig().url("verifyReceipt").removeSuffix("?"), false)) {
                        val jsonObject = Gson().fromJson(requestBody, JsonObject::class.java)
                        jsonObject.remove("receipt")
                        reportDataMap["net_request_body"] = jsonObject.toString()
                    }
                }
            }
        }

        // Subclasses see and may change the map before it is sent. The `module` key is set
        // afterwards, so a value they put there is overwritten.
        callbackReport(reportDataMap)
        reportDataMap["module"] = "network"
        H5LogProxy.alarm(
            code,
            tkMessage,
            reportDataMap
        )
    }
}
