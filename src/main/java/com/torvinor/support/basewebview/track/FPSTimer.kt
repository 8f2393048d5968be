/*
 * Samples a WebView's frame rate on a fixed period. startTimer registers fpsCounter with
 * Choreographer and starts a loop on the FPSCount thread. Every 10 seconds that loop posts
 * mainThreadRunnable to the main thread, where fpsCounter's data is logged with the view's ID and
 * type. closeTimer stops the loop and the frame callback, posts one last collection and clears
 * hasStart. Both methods do nothing while WebViewTracker.enableTrack() is false.
 */
package com.torvinor.support.basewebview.track

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import android.webkit.WebView
import com.miHoYo.support.utils.LogUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class FPSTimer(webView: WebView, webViewID: String, webViewType: Int) {

    @JvmField
    var hasStart = false

    @JvmField
    var mainThreadHandler = Handler(Looper.getMainLooper())
    @JvmField
    var mainThreadRunnable: Runnable
    @JvmField
    var timerHandler: Handler
    @JvmField
    var timerRunnable: Runnable
    @JvmField
    var fpsCounter = FPSFrameCallback()

    init {
        LogUtils.v("init")
        mainThreadRunnable = Runnable {
            if (m__m?.isRedirect(2) == true) {
                m__m?.invocationDispatch(2, null, this@FPSTimer, webView, webViewID, webViewType)
                return@Runnable
            }
            fpsCounter.getFpsData(
                { fps, detail ->
                    LogUtils.v("fps,$webViewID,$webViewType,$fps,$detail")
                },
                {
                    LogUtils.v("fps failed,$webViewID,$webViewType")
                })
        }

        // The thread starts in the constructor, so each FPSTimer holds a running looper even
        // before startTimer.
        val timerThread = HandlerThread("FPSCount")
        timerThread.start()
        timerHandler = Handler(timerThread.looper)
        // Every 10 seconds, collect the FPS data on the main thread
        timerRunnable = object : Runnable{
            override fun run() {
                mainThreadHandler.post(mainThreadRunnable)
                // The runnable reposts itself, so it repeats until closeTimer removes it.
                timerHandler.postDelayed(this, 10000L)
            }
        }
    }

    fun startTimer(){
        if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY)
            return
        }
        if(!WebViewTracker.enableTrack()){
            return
        }
        LogUtils.v("startTimer,$hasStart")
        // The flag stops a second start from adding another frame callback and a second timer
        // loop.
        if(hasStart) {
            return
        }
        hasStart = true
        timerHandler.postDelayed(timerRunnable, 10000L)
        // Choreographer.getInstance() belongs to the calling thread's Looper, so startTimer and
        // closeTimer must run on the same looper thread for the removal to match.
        Choreographer.getInstance().postFrameCallback(fpsCounter)
    }

    fun closeTimer() {
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(1, this, *ArrayHelper.EMPTY)
            return
        }
        if(!WebViewTracker.enableTrack()){
            return
        }
        LogUtils.v("closeTimer,$hasStart")
        if(!hasStart) {
            return
        }
        timerHandler.removeCallbacks(timerRunnable)
        Choreographer.getInstance().removeFrameCallback(fpsCounter)
        // This last post collects the data gathered since the most recent 10-second tick.
        mainThreadHandler.post(mainThreadRunnable)
        hasStart = false
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
