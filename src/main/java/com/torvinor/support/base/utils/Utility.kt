/*
 * Input checks. numberValid accepts only the ASCII digits 0 to 9, so -1, 1.5 and full-width digits
 * all fail.
 */
package com.torvinor.support.base.utils

object Utility {
    /**
     * True for a non-empty string of decimal digits.
     */
    @JvmStatic
    fun numberValid(value: String?): Boolean = !value.isNullOrEmpty() && value.all { it in '0'..'9' }
}
