/*
 * Writes code and msg into the caller's own map, replacing any values already under those keys,
 * then sends the map to the shared report call.
 */
package com.landaren.combo.trace

import com.torvinor.module.platform.utils.PlatformTools

object H5LogProxy {
    fun alarm(code: Int, msg: String, data: MutableMap<String, Any>) {
        data["code"] = code
        data["msg"] = msg
        PlatformTools.kibanaReport(data)
    }
}
