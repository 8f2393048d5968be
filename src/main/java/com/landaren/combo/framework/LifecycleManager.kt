/*
 * Relays activity lifecycle events to observers through one private java.util.Observable. notify
 * posts any status. onActivityResult first stores the result in the shared ON_ACTIVITY_RESULT
 * status, so observers can read it from the status they receive, and a later result overwrites it.
 */
package com.landaren.combo.framework

import android.content.Intent
import java.util.Observable
import java.util.Observer

/**
 * Posts the game activity's lifecycle to the registered observers (the channel modules).
 */
object LifecycleManager {
    private val observable = object : Observable() {
        fun post(status: ActivityStatus) {
            // Observable delivers nothing unless setChanged ran first, so notifyObservers would be
            // a no-op without it.
            setChanged()
            notifyObservers(status)
        }
    }

    fun registerActivityObserver(observer: Observer) {
        observable.addObserver(observer)
    }

    fun notify(status: ActivityStatus) {
        observable.post(status)
    }

    /**
     * The game activity calls this from its own onActivityResult.
     */
    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        ActivityStatus.ON_ACTIVITY_RESULT.activityResultData = ActivityResultData(requestCode, resultCode, data)
        notify(ActivityStatus.ON_ACTIVITY_RESULT)
    }
}
