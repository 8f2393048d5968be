/*
 * Holds game callbacks in two insertion-ordered lists guarded by this object's lock. Register adds
 * a callback only if an equal one isn't already there, so registering twice still gives one call
 * per invoke. Clearing empties a whole list; no single callback can be removed.
 */
package com.torvinor.module.ua

import com.landaren.combo.interf.IUAModule

/**
 * Two lists of game callbacks: one for accept, refuse and skip, one for the page closing.
 * Invocation runs over a copy, so a callback may register or clear while it runs.
 */
object CallbackManager {
    private val callbacks = ArrayList<IUAModule.IUACallback>()
    private val activityFinishCallbacks = ArrayList<IUAModule.IUACallback>()

    fun registerCallback(callback: IUAModule.IUACallback) {
        synchronized(this) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
        }
    }

    fun registerActivityFinishCallback(callback: IUAModule.IUACallback) {
        synchronized(this) {
            if (!activityFinishCallbacks.contains(callback)) {
                activityFinishCallbacks.add(callback)
            }
        }
    }

    fun clearCallback() {
        synchronized(this) { callbacks.clear() }
    }

    fun clearActivityFinishCallback() {
        synchronized(this) { activityFinishCallbacks.clear() }
    }

    fun callbackInvoke(block: (IUAModule.IUACallback) -> Unit) {
        // The snapshot is taken under the lock and the block runs after the lock is released, so a
        // change made during the run applies from the next invoke.
        val copy = synchronized(this) { callbacks.toList() }
        copy.forEach(block)
    }

    fun activityFinishCallbackInvoke(block: (IUAModule.IUACallback) -> Unit) {
        val copy = synchronized(this) { activityFinishCallbacks.toList() }
        copy.forEach(block)
    }
}
