/*
 * onAppForward is the foreground notice; BaseOSAccountModule calls both move methods from a
 * lifecycle observer.
 */
package com.landaren.combo.channel.plugin

import android.app.Application

/**
 * The application's creation and its moves between foreground and background.
 */
interface IApplicationLifeCycle {
    fun onAppCreate(context: Application)
    fun onAppForward()
    fun onAppBackground()
}
