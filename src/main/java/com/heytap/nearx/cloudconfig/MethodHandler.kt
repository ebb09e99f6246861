/*
 * A subclass takes the call's argument array and returns the method's result of type T.
 */
package com.heytap.nearx.cloudconfig

/**
 * Runs one service method's call.
 */
abstract class MethodHandler<T> {
    abstract fun invoke(args: Array<out Any>): T
}
