package com.landaren.combo.utils

import com.google.gson.Gson
import org.json.JSONObject

object JSONHelper {
    private val gson = Gson()

    fun toJSONString(obj: Any?): String = gson.toJson(obj)

    fun obj2JSONObject(obj: Any?): JSONObject = JSONObject(toJSONString(obj))
}
