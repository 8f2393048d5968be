/*
 * Signs a map. {b=2, a=1} yields the text "a=1&b=2", and a null value appears as "null". Each of
 * the 32 MAC bytes becomes two hex digits, so the result has 64 characters.
 */
package com.miHoYo.support.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Tools {
    /**
     * HMAC-SHA256 with the key over the pairs sorted by key, as "k=v" joined with "&"; lower-case hex.
     */
    @JvmStatic
    fun sign(params: Map<String, Any?>, key: String): String {
        val content = params.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(content.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
