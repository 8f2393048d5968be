/*
 * Hears each call a wrapped callback receives, with its arguments.
 */
package com.landaren.combo.base

interface ICallbackInterceptor {
    fun onCallback(className: String, methodName: String, args: Array<out Any?>?)
}
