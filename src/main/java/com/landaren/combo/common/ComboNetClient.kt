/*
 * The SDK's HTTP client over one shared OkHttpClient. A Request starts from a raw url or from a
 * url id that ConfigCenter resolves. withRequestConfig lets the caller set the JSON body and
 * headers on its RequestConfig. enqueue then sends the request and turns the reply into one
 * callback call: onSuccess with data of the callback's type when retcode is 0, or onFailure
 * otherwise.
 */
package com.landaren.combo.common

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * The SDK's HTTP client. A reply {"retcode":0,"message":…,"data":…} gives the callback its data;
 * another retcode, an HTTP error or an IOException gives onFailure.
 */
class ComboNetClient private constructor(private val okHttpClient: OkHttpClient) {

    class RequestConfig(val url: String) {
        /**
         * Headers keep insertion order, and a name set twice keeps only its last value.
         */
        internal val headers = LinkedHashMap<String, String>()
        internal var body: String? = null

        /**
         * Makes the request a POST with this map as its JSON body.
         */
        fun post(body: Map<String, Any?>): RequestConfig {
            // The map is serialized at once, so later changes to the caller's map are not sent.
            this.body = JSONObject(body).toString()
            return this
        }

        fun header(name: String, value: String): RequestConfig {
            headers[name] = value
            return this
        }
    }

    inner class Request(url: String) {
        private var config = RequestConfig(url)

        fun withRequestConfig(block: (RequestConfig) -> RequestConfig): Request {
            // The block's return value becomes the config, so it must return the one it changed
            // (or a replacement).
            config = block(config)
            return this
        }

        fun <T> enqueue(callback: ComboResponseCallback<T>) {
            val builder = okhttp3.Request.Builder().url(config.url)
            config.headers.forEach { (name, value) -> builder.header(name, value) }
            // Without a body the builder stays a GET.
            config.body?.let { builder.post(it.toRequestBody(JSON_TYPE)) }
            // OkHttp runs these callbacks on its own worker thread, so callback code is not on the
            // main thread.
            okHttpClient.newCall(builder.build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Transport failures such as no connection or a timeout have no server code
                    // and report -1.
                    callback.onFailure(-1, e)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response in every path; a non-2xx status reports the HTTP
                    // status as errCode, and a missing body reads as an empty string.
                    val text = response.use {
                        if (!it.isSuccessful) {
                            callback.onFailure(it.code, IOException("HTTP ${it.code} from ${config.url}"))
                            return
                        }
                        it.body?.string().orEmpty()
                    }
                    val reply: JsonObject
                    val data: T?
                    try {
                        // The data is mapped before retcode is checked, so text that is not a JSON
                        // object, or data that does not fit T, reports -1 even on a reply with an
                        // error retcode.
                        reply = JsonParser.parseString(text).asJsonObject
                        data = gson.fromJson(reply.get("data"), callback.dataType())
                    } catch (e: RuntimeException) {
                        callback.onFailure(-1, e)
                        return
                    }
                    // A reply without retcode counts as -1; {"retcode":-101,"message":"m"} calls
                    // onFailure(-101) with message "m", while a missing "data" gives
                    // onSuccess(null).
                    val retcode = reply.get("retcode")?.asInt ?: -1
                    if (retcode == 0) {
                        callback.onSuccess(data)
                    } else {
                        callback.onFailure(retcode, RuntimeException(reply.get("message")?.asString))
                    }
                }
            })
        }
    }

    fun requestUrl(url: String): Request = Request(url)

    /**
     * The url id is resolved against the current env when the request is created, so an unknown id
     * throws here, before anything is sent.
     */
    fun requestWithUrlId(id: String): Request = Request(ConfigCenter.currentConfig().url(id))

    companion object {
        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
        private val gson = Gson()
        // Built on first use; every request shares this one client and its ReportInterceptor.
        private val shared by lazy {
            ComboNetClient(OkHttpClient.Builder().addInterceptor(ReportInterceptor()).build())
        }

        @JvmStatic
        fun default(): ComboNetClient = shared

        // Returns the same shared client as default().
        @JvmStatic
        fun defaultInstance(): ComboNetClient = shared

        @JvmStatic
        fun fullCommonHeader(config: RequestConfig): RequestConfig {
            getHttpHeader().forEach { (name, value) -> config.header(name, value) }
            return config
        }

        // Built anew on every call, so the headers follow the current SDKInfo values such as the
        // language.
        @JvmStatic
        fun getHttpHeader(): Map<String, String> = linkedMapOf(
            "x-rpc-app_id" to SDKInfo.envInfo.appId.toString(),
            "x-rpc-channel_id" to SDKInfo.channelId.toString(),
            "x-rpc-device_id" to SDKInfo.deviceId(),
            "x-rpc-client_type" to SDKInfo.clientType.toString(),
            "x-rpc-language" to SDKInfo.language()
        )
    }
}
