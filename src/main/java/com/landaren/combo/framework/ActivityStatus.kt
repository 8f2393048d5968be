/*
 * Activity lifecycle stages; each constant is one shared instance, so a later ON_ACTIVITY_RESULT
 * overwrites the data set for an earlier one.
 */
package com.landaren.combo.framework

import android.content.Intent

enum class ActivityStatus {
    ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ACTIVITY_RESULT;

    /**
     * Set on ON_ACTIVITY_RESULT before it is posted.
     */
    var activityResultData: ActivityResultData? = null
}

data class ActivityResultData(val requestCode: Int, val resultCode: Int, val data: Intent?)
