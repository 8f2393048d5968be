/*
 * Base for overseas account modules. init ties the application's foreground and background moves
 * to onAppForward and onAppBackground, then calls onAppCreate. Login data comes from the user in
 * SDKData.
 */
package com.landaren.combo.account.os

import android.app.Application
import com.landaren.combo.channel.plugin.IApplicationLifeCycle
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.interf.IAccountModule
import com.torvinor.module.platform.data.SDKData

abstract class BaseOSAccountModule : IApplicationLifeCycle {

    open fun init(context: Application) {
        // The observer is registered before onAppCreate runs; a subclass that overrides init
        // without calling super gets neither the observer nor onAppCreate.
        LifecycleObservable.registerApplicationObserver(object : LifecycleObservable.ApplicationLifecycleCallback {
            override fun onBackground() {
                onAppBackground()
            }

            override fun onForeground() {
                onAppForward()
            }
        })
        onAppCreate(context)
    }

    open fun getLoginData(): IAccountModule.LoginData {
        val user = SDKData.getInstance().userData
        return IAccountModule.LoginData(user?.openId ?: "", user?.token ?: "")
    }
}
