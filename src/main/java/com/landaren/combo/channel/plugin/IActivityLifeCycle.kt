/*
 * Declares one method for each Activity callback a channel must hear, with the activity's own
 * arguments; the bundle, intent, configuration and permission arrays are nullable.
 */
package com.landaren.combo.channel.plugin

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/**
 * The game activity's lifecycle, as a channel receives it.
 */
interface IActivityLifeCycle {
    fun onCreate()
    fun onStart()
    fun onRestart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
    fun onSaveInstanceState(outState: Bundle?)
    fun onNewIntent(intent: Intent?)
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    fun onBackPressed()
    fun onConfigurationChanged(newConfig: Configuration?)
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?)
}
