/*
 * toMaps gives an empty map when Gson returns null, as it does for null or empty input. Numbers
 * come back as Double, whatever T the caller names.
 */
package com.miHoYo.support.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {
    private val gson = Gson()

    /**
     * T is erased, so the values are parsed as Gson's plain types (Gson refuses a TypeToken of T).
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> toMaps(json: String?): Map<String, T> =
        (gson.fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap<String, Any?>())
            as Map<String, T>
}
