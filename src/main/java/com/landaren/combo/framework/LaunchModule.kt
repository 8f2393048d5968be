/*
 * Keeps one auto-test flag per instance, switched by a string. AutoTestConfig.begin runs only on
 * an off-to-on change, so repeated "true" calls don't start it again.
 */
package com.landaren.combo.framework

import android.content.Context
import com.landaren.combo.interf.ILaunchModuleInternal
import com.torvinor.support.basewebview.autotest.AutoTestConfig

class LaunchModule(private val context: Context) : ILaunchModuleInternal {
    private var globalAutoTest = false

    /**
     * Only "true" switches auto test on; switching it on records the starting memory and time.
     */
    override fun setGlobalAutoTest(isOpen: String) {
        // The match is exact, so "TRUE" or " true" switch auto test off.
        val open = isOpen == "true"
        if (open && !globalAutoTest) AutoTestConfig.begin(context)
        globalAutoTest = open
    }

    override fun isGlobalAutoTest(): Boolean = globalAutoTest
}
