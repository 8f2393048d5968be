/*
 * isRedirect answers per method index. invocationDispatch takes the receiver and the arguments and
 * returns the call's result.
 */
package com.landaren.hotfix.runtime.patch

/**
 * Handed in by a hot-fix patch to take over a method by its index.
 */
interface RuntimeDirector {
    fun isRedirect(index: Int): Boolean

    fun invocationDispatch(index: Int, receiver: Any?, vararg args: Any?): Any?
}
