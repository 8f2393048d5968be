/*
 * Dynamic proxy that puts global auto-test hooks between a caller and a module. The proxy
 * implements every interface the target's class and superclasses have. Each call first goes to the
 * invoke interceptors, then has its callback arguments swapped for proxies, and is then forwarded
 * to the target. Each callback proxy in turn reports its calls to the callback interceptors before
 * forwarding to the real callback.
 */
package com.landaren.combo

import com.landaren.combo.framework.ComboInternal
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Wraps a module for global auto test: every call is told to the invoke interceptors, and every
 * callback the caller hands in is wrapped so that the callback interceptors hear of its calls.
 */
class AutoTestInvocationHandler(private val target: Any?) : InvocationHandler {

    /**
     * Gives null for a null target; otherwise the proxy can be cast to any interface of the
     * target's class hierarchy.
     */
    fun getProxyInstance(): Any? {
        val target = target ?: return null
        return Proxy.newProxyInstance(target.javaClass.classLoader, allInterfaces(target.javaClass).toTypedArray(), this)
    }

    /**
     * Interceptors run in registration order before the target is called and see the original,
     * unwrapped arguments; a null args array, as for a method with no parameters, is forwarded as
     * an empty one.
     */
    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        val className = target!!.javaClass.name
        ComboInternal.invokeInterceptors.forEach { it.onInvoke(className, method.name, args) }
        val wrappedArgs = args?.map { wrapCallback(it) }?.toTypedArray() ?: arrayOf()
        return forward(target, method, wrappedArgs)
    }

    private fun wrapCallback(arg: Any?): Any? {
        if (arg == null) return null
        // Only interfaces nested in a class of the interf package count, such as
        // IAccountModule.ILoginCallback; top-level interfaces have no enclosing class and are
        // dropped.
        val callbackTypes = allInterfaces(arg.javaClass).filter {
            it.enclosingClass?.`package`?.name == INTERF_PACKAGE
        }
        if (callbackTypes.isEmpty()) return arg
        // The proxy implements only those callback interfaces, so the receiver can use the
        // argument as them but not as its concrete class.
        return Proxy.newProxyInstance(arg.javaClass.classLoader, callbackTypes.toTypedArray()) { _, method, args ->
            ComboInternal.callbackInterceptors.forEach { it.onCallback(arg.javaClass.name, method.name, args) }
            forward(arg, method, args ?: arrayOf())
        }
    }

    private fun forward(receiver: Any, method: Method, args: Array<out Any?>): Any? {
        return try {
            method.invoke(receiver, *args)
        } catch (e: InvocationTargetException) {
            // The target's own exception is rethrown, so callers see what the module threw rather
            // than the reflection wrapper.
            throw e.targetException
        }
    }

    private fun allInterfaces(clazz: Class<*>): Set<Class<*>> {
        // Collects depth-first through superinterfaces and superclasses; the set keeps first-seen
        // order and the add check stops an interface from being walked twice.
        val result = LinkedHashSet<Class<*>>()
        fun collect(type: Class<*>) {
            type.interfaces.forEach { if (result.add(it)) collect(it) }
            type.superclass?.let { collect(it) }
        }
        collect(clazz)
        return result
    }

    companion object {
        private const val INTERF_PACKAGE = "com.landaren.combo.interf"
    }
}
