package com.miHoYo.support.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {
    private val gson = Gson()

    /**
     * The values are read as Gson reads untyped JSON (maps, lists, doubles, strings, booleans), since
     * T is erased here.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> toMaps(json: String?): Map<String, T> =
        gson.fromJson<Map<String, Any?>>(json, TypeToken.getParameterized(Map::class.java, String::class.java, Any::class.java).type)
            as Map<String, T>? ?: emptyMap()
}
