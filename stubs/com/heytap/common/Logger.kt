// Stand-in for the outside logging library: one logger for every caller. Writes to
// android.util.Log at or above its level, or to a hook.
package com.heytap.common

import android.util.Log

class Logger @JvmOverloads constructor(var logLevel: LogLevel = LogLevel.LEVEL_WARNING) {

    /** Takes every message the level lets through; returns true when it handled it. */
    interface ILogHook {
        fun doLog(level: LogLevel, tag: String, msg: String, throwable: Throwable?): Boolean
    }

    private var logHook: ILogHook? = null

    fun setLogHook(hook: ILogHook?) {
        logHook = hook
    }

    @JvmOverloads
    fun v(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_VERBOSE, tag, msg, throwable)

    @JvmOverloads
    fun d(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_DEBUG, tag, msg, throwable)

    @JvmOverloads
    fun i(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_INFO, tag, msg, throwable)

    @JvmOverloads
    fun w(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_WARNING, tag, msg, throwable)

    @JvmOverloads
    fun e(tag: String, msg: String, throwable: Throwable? = null) = log(LogLevel.LEVEL_ERROR, tag, msg, throwable)

    @JvmOverloads
    fun debug(tag: String, msg: String, throwable: Throwable? = null) = d(tag, msg, throwable)

    @JvmOverloads
    fun info(tag: String, msg: String, throwable: Throwable? = null) = i(tag, msg, throwable)

    @JvmOverloads
    fun warn(tag: String, msg: String, throwable: Throwable? = null) = w(tag, msg, throwable)

    @JvmOverloads
    fun error(tag: String, msg: String, throwable: Throwable? = null) = e(tag, msg, throwable)

    private fun log(level: LogLevel, tag: String, msg: String, throwable: Throwable?) {
        if (level.ordinal < logLevel.ordinal) return
        if (logHook?.doLog(level, tag, msg, throwable) == true) return
        val priority = when (level) {
            LogLevel.LEVEL_VERBOSE -> Log.VERBOSE
            LogLevel.LEVEL_DEBUG -> Log.DEBUG
            LogLevel.LEVEL_INFO -> Log.INFO
            LogLevel.LEVEL_WARNING -> Log.WARN
            else -> Log.ERROR
        }
        Log.println(priority, tag, if (throwable == null) msg else msg + '\n' + Log.getStackTraceString(throwable))
    }
}
