/*
 * Static accessors for the game activity, the current activity, the screen orientation and the
 * app's display label. Every method is @Synchronized on the AppConfig object, so these calls run
 * one at a time across threads.
 */
package com.landaren.combo.channel.plugin

import android.app.Activity
import android.content.pm.PackageManager

import com.torvinor.framework.base.SDKConfig
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.info.SDKInfo

object AppConfig {


    /**
     * 游戏的Activity
     * @return Activity
     */
    @JvmStatic
    @Synchronized
    fun gameActivity() : Activity {
        return SDKConfig.getInstance().getActivity()
    }

    /**
     * 当前的activity
     * @return
     */
    @JvmStatic
    @Synchronized
    fun currentActivity(): Activity {
        return ComboApplication.getCurrentActivity()
    }

    /**
     * 获取当前屏幕方向
     * @return Int
     */
    @JvmStatic
    @Synchronized
    fun getOrientation() : Int{
        return SDKInfo.getOrientation()
    }

    @JvmStatic
    @Synchronized
    fun getApplicationName() : String ?{
        // Returns null only when the package lookup throws NameNotFoundException, and any other
        // exception reaches the caller.
        var applicationName: String? = null
        try {
            val applicationManager = gameActivity().packageManager
            val applicationInfo = applicationManager.getApplicationInfo(gameActivity().packageName, 0)
            applicationName = applicationManager.getApplicationLabel(applicationInfo) as String
        }
        catch ( ignored : PackageManager.NameNotFoundException) {
            // 找不到包信息时返回null
        }
        return applicationName
    }
}
