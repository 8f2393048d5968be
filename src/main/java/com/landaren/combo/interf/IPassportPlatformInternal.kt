/*
 * Its single call hands a string result to a Kotlin function callback instead of returning it.
 */
package com.landaren.combo.interf

interface IPassportPlatformInternal {
    fun refreshCookieTokenCloud(callback: (String) -> Unit)
}
