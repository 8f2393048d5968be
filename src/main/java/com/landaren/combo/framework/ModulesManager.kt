/*
 * Resolves a module name to a class name through the settings, creates the instance once and
 * caches it under that name. Later calls return the cached object.
 */
package com.landaren.combo.framework

import com.landaren.combo.info.SDKInfo
import com.torvinor.framework.utils.ComboLog
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads each module named in the settings' "modules" table once: a Kotlin object's INSTANCE, a
 * static getInstance(), or else a no-arg constructor.
 */
object ModulesManager {
    private val modules = ConcurrentHashMap<String, Any>()

    /**
     * Synchronized so that two first calls can't create two instances of the same module.
     */
    @Synchronized
    fun loadModule(name: String): Any? {
        modules[name]?.let { return it }
        val className = SDKInfo.settings().optJSONObject("modules")?.optString(name).orEmpty()
        // A missing name is not cached, and neither is a load failure below, so each later call
        // reads the settings and tries again.
        if (className.isEmpty()) return null
        val module = try {
            instantiate(Class.forName(className))
        } catch (e: ReflectiveOperationException) {
            ComboLog.e("Module $name ($className) can not be loaded", e)
            return null
        }
        modules[name] = module
        return module
    }

    private fun instantiate(clazz: Class<*>): Any {
        // An INSTANCE field of the class's own type is how a Kotlin object exposes itself. methods
        // lists public methods only, inherited ones included.
        clazz.declaredFields.firstOrNull { it.name == "INSTANCE" && it.type == clazz }?.let { return it.get(null) }
        clazz.methods.firstOrNull { it.name == "getInstance" && it.parameterCount == 0 }?.let { return it.invoke(null) }
        return clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    }
}
