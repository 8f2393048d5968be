/*
 * Logs under one tag, with each level behind a public switch that can be flipped at runtime. Debug
 * starts off, while info, warning and error start on. JvmOverloads gives Java callers a
 * one-argument form with a null throwable.
 */
package com.torvinor.framework.utils

import android.util.Log

object ComboLog {
    private const val TAG = "Combo"

    var allowD: Boolean = false
    var allowV: Boolean = false
    var allowI: Boolean = true
    var allowW: Boolean = true
    var allowE: Boolean = true
    var allowWtf: Boolean = true

    @JvmStatic
    @JvmOverloads
    fun d(msg: String, tr: Throwable? = null) {
        if (allowD) Log.d(TAG, msg, tr)
    }

    @JvmStatic
    @JvmOverloads
    fun i(msg: String, tr: Throwable? = null) {
        if (allowI) Log.i(TAG, msg, tr)
    }

    @JvmStatic
    @JvmOverloads
    fun w(msg: String, tr: Throwable? = null) {
        if (allowW) Log.w(TAG, msg, tr)
    }

    @JvmStatic
    @JvmOverloads
    fun e(msg: String, tr: Throwable? = null) {
        if (allowE) Log.e(TAG, msg, tr)
    }
}
