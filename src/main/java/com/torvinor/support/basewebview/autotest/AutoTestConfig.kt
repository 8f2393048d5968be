/*
 * Takes a snapshot of free memory and the time when begin runs, so the page can compare against
 * them later.
 */
package com.torvinor.support.basewebview.autotest

import android.content.Context
import com.landaren.platform.utilities.XDeviceUtils

/**
 * Memory and time when the global auto test was switched on; the page reads them through getMemory.
 */
object AutoTestConfig {
    const val MB = 1024L * 1024L

    /** Free device memory in MB. */
    @Volatile
    var beginMemory: Long = 0L

    /** Free Java heap in MB. */
    @Volatile
    var beginJavaHeapMemory: Long = 0L

    /** Wall clock time in ms. */
    @Volatile
    var beginTime: Long = 0L

    fun begin(context: Context) {
        // Negative readings are clamped to 0, and integer division drops the remainder: 1.5 MB of
        // free memory is stored as 1.
        beginMemory = XDeviceUtils.getRamSpaceRemaining(context).coerceAtLeast(0L) / MB
        beginJavaHeapMemory = XDeviceUtils.getJavaHeapMemRemaining().coerceAtLeast(0L) / MB
        beginTime = System.currentTimeMillis()
    }
}
