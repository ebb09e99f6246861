// Stand-in for the outside helper object `r`: name hashing, config state tests, reflection helpers,
// IP literal checks and the policy default.
package com.bytedance.embedapplog

import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.security.MessageDigest

object r {
    private val ipv4 = Regex("""^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")

    /** MD5 of the text in lower-case hex: a stable, file-name-safe tag. */
    @JvmStatic
    fun L(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The config has been loaded (from cache or an update), whatever happened after. */
    @JvmStatic
    fun D(state: Int): Boolean = state > 0

    /** The config has just been updated. */
    @JvmStatic
    fun X(state: Int): Boolean = state == 101

    /** The last load or update of the config failed. */
    @JvmStatic
    fun c0(state: Int): Boolean = state == 200

    /** The first type argument (a wildcard gives its upper bound). */
    @JvmStatic
    fun p(type: ParameterizedType): Type =
        type.actualTypeArguments[0].let { if (it is WildcardType) it.upperBounds[0] else it }

    /** The raw class of a type. */
    @JvmStatic
    fun f(type: Type): Class<*> = when (type) {
        is Class<*> -> type
        is ParameterizedType -> f(type.rawType)
        is GenericArrayType -> java.lang.reflect.Array.newInstance(f(type.genericComponentType), 0).javaClass
        is WildcardType -> f(type.upperBounds[0])
        else -> Any::class.java
    }

    /** An error about a service method, naming the method. */
    @JvmStatic
    fun j(method: Method, cause: Throwable?, message: String, vararg args: Any?): RuntimeException =
        IllegalArgumentException(
            String.format(message, *args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name,
            cause
        )

    /** The policy given, 0 (local DNS) for none. */
    @JvmStatic
    fun b(policy: Int?): Int = policy ?: 0

    /** True for an IPv4 literal. */
    @JvmStatic
    fun b0(ip: String?): Boolean = ip != null && ipv4.matches(ip)

    /** True for an IPv6 literal (optionally in brackets). */
    @JvmStatic
    fun d0(ip: String?): Boolean = ip != null && ip.contains(':') &&
        ip.trim('[', ']').all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' || it == ':' || it == '.' }

    /** The four bytes of an IPv4 literal. */
    @JvmStatic
    fun h0(ip: String): ByteArray = ip.split('.').map { it.toInt().toByte() }.toByteArray()
}
