/*
 * Reads Android system properties through reflection on the android.os.SystemProperties class,
 * which is looked up once when the object initialises.
 */
package com.heytap.nearx.cloudconfig.process

import android.util.Log

/**
 * 读取系统属性
 */

internal object SystemPropertyReader {
    /**
     * Null when the class cannot be found, in which case getBooleanProperty returns false without
     * trying.
     */
    private val systemPropertiesClass: Class<*>?

    init {
        systemPropertiesClass = findClass()
    }

    private fun findClass(): Class<*>? {
        var clazz: Class<*>? = null
        try {
            clazz = Class.forName("android.os.SystemProperties")
        } catch (e: ClassNotFoundException) {
            Log.e("SysteProperty", "findClass")
        }

        return clazz
    }

    /**
     * Get the value for the given key as boolean.
     */
    fun getBooleanProperty(key: String): Boolean {
        if (systemPropertiesClass == null) {
            return false
        }
        try {
            // The method is looked up again on each call; any failure, including a result that is
            // not a Boolean, yields false.
            val getBooleanMethod = systemPropertiesClass.getMethod(
                "getBoolean",
                String::class.java, Boolean::class.javaPrimitiveType
            )
            return getBooleanMethod.invoke(
                null, key,
                false
            ) as Boolean
        } catch (e: Throwable) {

        }

        return false
    }
}
