/*
 * A single instance reached through getInstance. getActivity throws IllegalStateException until
 * setActivity has run, and each setActivity replaces the previous activity.
 */
package com.torvinor.framework.base

import android.app.Activity

/**
 * Holds the game activity: the first activity the application created.
 */
class SDKConfig private constructor() {
    /**
     * Held as a strong reference until it is replaced.
     */
    private var activity: Activity? = null

    fun getActivity(): Activity = activity ?: throw IllegalStateException("No game activity has been created yet")

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    companion object {
        private val instance = SDKConfig()

        @JvmStatic
        fun getInstance(): SDKConfig = instance
    }
}
