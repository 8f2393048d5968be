/*
 * Hears each call to a proxied module, before it is forwarded.
 */
package com.landaren.combo.base

interface IInvokeInterceptor {
    fun onInvoke(className: String, methodName: String, args: Array<out Any?>?)
}
