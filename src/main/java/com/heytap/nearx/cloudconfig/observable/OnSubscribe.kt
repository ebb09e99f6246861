package com.heytap.nearx.cloudconfig.observable

/**
 * Runs when a subscriber subscribes. Sources implement one of the two names; each calls the other.
 */
interface OnSubscribe<T> {
    fun subscribe(subscriber: (T) -> Unit): Unit = call(subscriber)

    fun call(subscriber: (T) -> Unit): Unit = subscribe(subscriber)
}
