/*
 * Joins the parts with " | ": ("Pay", "timeout") gives "Pay | timeout", and an exception adds its
 * class name and message.
 */
package com.miHoYo.support.utils

object MessageUtils {
    fun makeMessage(title: String, reason: String, e: Throwable? = null): String =
        if (e == null) "$title | $reason" else "$title | $reason | ${e.javaClass.simpleName}: ${e.message}"
}
