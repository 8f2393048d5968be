package com.miHoYo.support.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonUtils {
    private val gson = Gson()

    fun <T> toMaps(json: String?): Map<String, T> =
        gson.fromJson(json, object : TypeToken<Map<String, T>>() {}.type) ?: emptyMap()
}
