/*
 * Both calls funnel into report. It copies the non-null extras, then sets type, action_id, role
 * and account keys over them, so an extra with one of those names is replaced. A user-behaviour
 * event reports its action as type and its stage as action_id, so ExternalUaV2Event(1) sends type
 * "external_ua_v2" with action_id 1.
 */
package com.landaren.combo.tracer

import com.torvinor.module.platform.utils.PlatformTools
import com.torvinor.module.ua.ExternalUaV2Event

object ComboTracker {

    fun channelLog(actionId: Int, roleId: String, accountType: String, accountId: String, extra: HashMap<String, Any?>) {
        report("channel_log", actionId, roleId, accountType, accountId, extra)
    }

    fun logUserBehavior(event: ExternalUaV2Event, roleId: String, accountType: String, accountId: String, ext: Map<String, Any?>) {
        report(event.action, event.stage, roleId, accountType, accountId, ext)
    }

    private fun report(type: String, action: Int, roleId: String, accountType: String, accountId: String, extra: Map<String, Any?>) {
        val data = HashMap<String, Any>()
        extra.forEach { (key, value) -> if (value != null) data[key] = value }
        data["type"] = type
        data["action_id"] = action
        data["role_id"] = roleId
        data["account_type"] = accountType
        data["account_id"] = accountId
        PlatformTools.kibanaReport(data)
    }
}
