/*
 * A level-gated wrapper over android.util.Log with one public flag per level, where debug and
 * verbose start off and the rest start on. Each enabled call builds its tag from the calling stack
 * frame, in the form "Channel_Class.method(L:n)", and every logging method is synchronized on the
 * object.
 */
package com.landaren.combo.channel.plugin

import android.util.Log

import com.miHoYo.support.utils.StringUtils

@Suppress("unused")
object ChannelLog {

    /**
     * These flags are read on every call, and generateTag runs only after its level's flag passes,
     * so the stack walk is skipped for disabled levels.
     */
    var allowD: Boolean = false
    var allowV: Boolean = false
    var allowI: Boolean = true
    var allowW: Boolean = true
    var allowE: Boolean = true
    var allowWtf : Boolean = true

    private fun generateTag(): String {
        // Index 3 assumes generateTag is called directly from one of the log methods below; adding
        // a call layer makes the tag name the wrong frame.
        val caller = Thread.currentThread().stackTrace[3]
        var tag = "%s.%s(L:%d)"
        var callerClazzName = caller.className
        // This keeps the text after the last dot, so "com.a.b.Foo" becomes "Foo", and a name with
        // no dot stays whole because -1 + 1 is 0.
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1)
        tag = StringUtils.safeFormat(tag, callerClazzName, caller.methodName, caller.lineNumber)
        tag = "Channel_${tag}"
        return tag
    }

    @JvmStatic
    @Synchronized
    fun d(content: String) {
        if (allowD) Log.d(generateTag(), content)
    }

    @JvmStatic
    @Synchronized
    fun d(content: String, tr: Throwable?) {
        if (allowD) Log.d(generateTag(), content, tr)
    }

    @JvmStatic
    @Synchronized
    fun e(content: String) {
        if (allowE) Log.e(generateTag(), content)
    }

    @JvmStatic
    @Synchronized
    fun e(content: String, tr: Throwable?) {
        if (allowE) Log.e(generateTag(), content, tr)
    }

    @JvmStatic
    @Synchronized
    fun i(content: String) {
        if (allowI) Log.i(generateTag(), content)
    }

    @JvmStatic
    @Synchronized
    fun i(content: String, tr: Throwable?) {
        if (allowI) Log.i(generateTag(), content, tr)
    }

    @JvmStatic
    @Synchronized
    fun v(content: String) {
        if (allowV) Log.v(generateTag(), content)
    }

    @JvmStatic
    @Synchronized
    fun v(content: String, tr: Throwable?) {
        if (allowV) Log.v(generateTag(), content, tr)
    }

    @JvmStatic
    @Synchronized
    fun w(content: String) {
        if (allowW) Log.w(generateTag(), content)
    }

    @JvmStatic
    @Synchronized
    fun w(content: String, tr: Throwable?) {
        if (allowW) Log.w(generateTag(), content, tr)
    }

    @JvmStatic
    @Synchronized
    fun w(tr: Throwable?) {
        // This overload passes only the throwable, so the logged line carries the tag and stack
        // trace with no message text.
        if (allowW) Log.w(generateTag(), tr)
    }

    @JvmStatic
    @Synchronized
    fun wtf(content: String) {
        if (allowWtf) Log.wtf(generateTag(), content)
    }

    @JvmStatic
    @Synchronized
    fun wtf(content: String, tr: Throwable?) {
        if (allowWtf) Log.wtf(generateTag(), content, tr)
    }

}
