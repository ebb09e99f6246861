/*
 * Subscriber is both a value function and an error handler; Subscription is an empty marker.
 */
package com.heytap.nearx.cloudconfig.observable

/** Takes an Observable's values and errors. */
interface Subscriber<T> : (T) -> Unit, ErrorHandler

/** Takes errors. */
interface ErrorHandler {
    fun onError(e: Throwable)
}

/** A subscription made. */
interface Subscription
