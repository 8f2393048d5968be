/*
 * Records the application context, watches every activity's lifecycle and then starts the SDK. The
 * first activity ever created becomes the game activity and is stored in SDKConfig. Start, resume,
 * pause, stop and destroy reach LifecycleManager only for that activity, while starts and stops of
 * every activity go to LifecycleObservable. The last resumed activity is kept for
 * getCurrentActivity.
 */
package com.torvinor.openapi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.framework.LifecycleObservable
import com.torvinor.framework.base.SDKConfig

/**
 * The SDK's start: a game names it in its manifest or extends it. The first activity created is
 * taken as the game activity, and only its lifecycle is posted to the channel.
 */
open class ComboApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set first, so getContext works for everything that follows, including
        // ComboInternal.init. Called before onCreate, it throws because the lateinit is not yet
        // initialised.
        context = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            private var gameActivity: Activity? = null

            // Compares by identity, so only the one recorded activity instance posts status.
            private fun postGameStatus(activity: Activity, status: ActivityStatus) {
                if (activity === gameActivity) LifecycleManager.notify(status)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Only the first created activity counts, and the field is never cleared, even
                // after that activity is destroyed.
                if (gameActivity == null) {
                    gameActivity = activity
                    SDKConfig.getInstance().setActivity(activity)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                LifecycleObservable.activityStarted()
                postGameStatus(activity, ActivityStatus.ON_START)
            }

            override fun onActivityResumed(activity: Activity) {
                // Kept after the activity pauses or is destroyed, until another activity resumes.
                currentActivity = activity
                postGameStatus(activity, ActivityStatus.ON_RESUME)
            }

            override fun onActivityPaused(activity: Activity) {
                postGameStatus(activity, ActivityStatus.ON_PAUSE)
            }

            override fun onActivityStopped(activity: Activity) {
                LifecycleObservable.activityStopped()
                postGameStatus(activity, ActivityStatus.ON_STOP)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                postGameStatus(activity, ActivityStatus.ON_DESTROY)
            }
        })
        ComboInternal.init(this)
    }

    companion object {
        private lateinit var context: Context
        private var currentActivity: Activity? = null

        @JvmStatic
        fun getContext(): Context = context

        /**
         * The last resumed activity; before any activity resumed, the game activity.
         */
        @JvmStatic
        fun getCurrentActivity(): Activity = currentActivity ?: SDKConfig.getInstance().getActivity()
    }
}
