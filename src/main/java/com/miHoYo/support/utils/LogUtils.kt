/*
 * Debug and verbose logging under one fixed tag, with no switch to silence either.
 */
package com.miHoYo.support.utils

import android.util.Log

object LogUtils {
    private const val TAG = "ComboWebView"

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    @JvmStatic
    fun v(msg: String) {
        Log.v(TAG, msg)
    }
}
