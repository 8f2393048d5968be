/*
 * Must be posted to the Choreographer once; after that, doFrame posts it again for every following
 * frame, so counting never stops on its own.
 */
package com.torvinor.support.basewebview.track

import android.os.SystemClock
import android.view.Choreographer

/**
 * Counts drawn frames. Each getFpsData call reports the frames per second since the first frame
 * after the previous call, then starts a new window.
 */
class FPSFrameCallback : Choreographer.FrameCallback {
    private var frameCount = 0
    /**
     * -1 means no frame has been seen since the last read.
     */
    private var windowStart = -1L

    override fun doFrame(frameTimeNanos: Long) {
        if (windowStart < 0L) {
            windowStart = SystemClock.uptimeMillis()
        }
        frameCount++
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun getFpsData(success: (fps: Int, detail: String) -> Unit, fail: () -> Unit) {
        val frames = frameCount
        val duration = if (windowStart < 0L) 0L else SystemClock.uptimeMillis() - windowStart
        frameCount = 0
        windowStart = -1L
        // When there are no frames, or the only frame fell in the same millisecond as the read,
        // fail runs instead of success.
        if (frames <= 0 || duration <= 0L) {
            fail()
            return
        }
        // Integer rate: 90 frames over 1500 ms gives 60, and 59 frames over 1000 ms gives 59.
        val fps = (frames * 1000L / duration).toInt()
        success(fps, "frames=$frames,duration=${duration}ms")
    }
}
