/*
 * Only format errors are caught: safeFormat("%d", "a") returns "%d", while safeFormat("%s", 1)
 * gives "1".
 */
package com.miHoYo.support.utils

object StringUtils {
    /**
     * String.format that gives the bare format back when the arguments do not fit it.
     */
    @JvmStatic
    fun safeFormat(format: String, vararg args: Any?): String = try {
        String.format(format, *args)
    } catch (e: java.util.IllegalFormatException) {
        format
    }
}
