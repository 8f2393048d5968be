/*
 * One shared empty array; sharing it is harmless because a zero-length array holds nothing that
 * can change.
 */
package com.landaren.hotfix.runtime.helper

object ArrayHelper {
    @JvmField
    val EMPTY = arrayOf<Any?>()
}
