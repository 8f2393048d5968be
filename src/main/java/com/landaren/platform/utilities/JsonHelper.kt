/*
 * One shared Gson. toList builds the List-of-clazz type at runtime, so elements parse as clazz
 * instead of plain maps.
 */
package com.landaren.platform.utilities

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object JsonHelper {
    private val gson = Gson()

    fun toJSONString(obj: Any?): String = gson.toJson(obj)

    fun <T> toList(json: String, clazz: Class<T>): List<T> =
        gson.fromJson(json, TypeToken.getParameterized(List::class.java, clazz).type)
}
