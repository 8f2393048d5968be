/*
 * Counts started activities and tells the registered callbacks only about the edges: a count going
 * from 0 to 1 fires onForeground, and one going from 1 to 0 fires onBackground.
 */
package com.landaren.combo.framework

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tells the application's foreground and background from the count of started activities.
 */
object LifecycleObservable {
    interface ApplicationLifecycleCallback {
        fun onBackground()
        fun onForeground()
    }

    /**
     * Copy-on-write, so a callback may register while the callbacks are being run; the new one is
     * called from the next edge on.
     */
    private val callbacks = CopyOnWriteArrayList<ApplicationLifecycleCallback>()
    private var startedCount = 0

    fun registerApplicationObserver(callback: ApplicationLifecycleCallback) {
        callbacks.add(callback)
    }

    fun activityStarted() {
        startedCount++
        if (startedCount == 1) callbacks.forEach { it.onForeground() }
    }

    fun activityStopped() {
        // An unmatched stop is ignored, so the count never drops below zero.
        if (startedCount == 0) return
        startedCount--
        if (startedCount == 0) callbacks.forEach { it.onBackground() }
    }
}
