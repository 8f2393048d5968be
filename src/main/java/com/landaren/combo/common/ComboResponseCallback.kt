/*
 * Callback for ComboNetClient replies, which maps each reply's data to the callback's own type
 * argument.
 */
package com.landaren.combo.common

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * A reply's data is mapped to T, the type argument that the subclass gives.
 */
abstract class ComboResponseCallback<T> {
    abstract fun onSuccess(data: T?)

    abstract fun onFailure(errCode: Int, throwable: Throwable)

    /**
     * Reads the type argument from the direct superclass, as in object :
     * ComboResponseCallback<Map<String, Any?>>(); a subclass whose superclass is not parameterized
     * falls back to Any.
     */
    internal fun dataType(): Type =
        (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0) ?: Any::class.java
}
