package com.miHoYo.support.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {
    private val gson = Gson()

    // Gson refuses a TypeToken built from the erased T, so the map is read as Map<String, Any?>.
    @Suppress("UNCHECKED_CAST")
    fun <T> toMaps(json: String?): Map<String, T> =
        (gson.fromJson<Map<String, Any?>>(json, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()) as Map<String, T>
}
