/*
 * Implemented by LaunchModule: the auto-test flag is set from a string and read back as a boolean.
 */
package com.landaren.combo.interf

interface ILaunchModuleInternal {
    fun setGlobalAutoTest(isOpen: String)
    fun isGlobalAutoTest(): Boolean
}
