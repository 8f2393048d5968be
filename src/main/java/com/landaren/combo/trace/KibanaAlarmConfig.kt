/*
 * Decides from the box config whether a request gets reported. The answer is true when no rule
 * list exists and false as soon as one rule matches.
 */
package com.landaren.combo.trace

import com.landaren.combo.config.ConfigCenter

/**
 * The box config's "kibana_alarm_rules": a list of {url_prefix, status_codes}. A request whose url
 * starts with a rule's prefix, and whose status is in its codes (or the rule gives none), is not
 * reported.
 */
object KibanaAlarmConfig {
    fun needReport(statusCode: Int?, url: String): Boolean {
        val rules = ConfigCenter.prodConfig().config["kibana_alarm_rules"] as? List<*> ?: return true
        return rules.none { rule ->
            val prefix = (rule as? Map<*, *>)?.get("url_prefix") as? String ?: return@none false
            val codes = (rule["status_codes"] as? List<*>)?.map { (it as Number).toInt() }.orEmpty()
            // A null status matches only a rule that gives no codes. For example, prefix "/pay"
            // with codes [404] suppresses status 404 for url "/pay/x" but still reports 500 or
            // null.
            url.startsWith(prefix) && (codes.isEmpty() || statusCode in codes)
        }
    }
}
