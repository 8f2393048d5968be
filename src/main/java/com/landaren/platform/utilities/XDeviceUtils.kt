/*
 * Two memory readings, both in bytes: the headroom left in this process's Java heap, and the
 * device memory the system reports as available.
 */
package com.landaren.platform.utilities

import android.app.ActivityManager
import android.content.Context

object XDeviceUtils {

    /** Bytes the Java heap can still grow by: max heap minus what is in use. */
    @JvmStatic
    fun getJavaHeapMemRemaining(): Long {
        val runtime = Runtime.getRuntime()
        // Memory in use is total minus free. With max 512 MB, total 200 MB and free 50 MB, 150 MB
        // is in use and 362 MB remains.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
    }

    /** Bytes of device memory available, or -1 when the activity service is missing. */
    @JvmStatic
    fun getRamSpaceRemaining(context: Context): Long {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return -1L
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        return info.availMem
    }
}
