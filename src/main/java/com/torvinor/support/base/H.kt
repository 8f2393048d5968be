/*
 * Gives the network client's HTTP header map to callers of getHeader.
 */
package com.torvinor.support.base

import com.landaren.combo.common.ComboNetClient

object H {
    @JvmStatic
    fun getHeader(): Map<String, String> = ComboNetClient.getHttpHeader()
}
