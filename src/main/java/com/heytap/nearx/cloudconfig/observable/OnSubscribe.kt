/*
 * Given the subscriber function, an implementation pushes values to it.
 */
package com.heytap.nearx.cloudconfig.observable

/**
 * Runs when a subscriber subscribes.
 */
interface OnSubscribe<T> {
    fun subscribe(subscriber: (T) -> Unit)
}
