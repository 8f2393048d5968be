/*
 * Serializes with Gson through JsonHelper. obj2JSONObject reparses that text, so a list or a plain
 * value throws.
 */
package com.landaren.combo.utils

import com.landaren.platform.utilities.JsonHelper
import org.json.JSONObject

object JSONHelper {
    fun toJSONString(obj: Any?): String = JsonHelper.toJSONString(obj)

    fun obj2JSONObject(obj: Any?): JSONObject = JSONObject(toJSONString(obj))
}
