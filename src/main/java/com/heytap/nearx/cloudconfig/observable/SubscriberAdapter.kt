/*
 * Adapts a value callback and an optional error callback to Subscriber; with a null error
 * callback, errors are ignored.
 */
package com.heytap.nearx.cloudconfig.observable

class SubscriberAdapter<T>(
    private val onNextAction: (T) -> Unit,
    private val onErrorAction: ((Throwable) -> Unit)?
) :
    Subscriber<T> {
    override fun onError(e: Throwable) {
        onErrorAction?.invoke(e)
    }

    override fun invoke(p1: T) {
        onNextAction(p1)
    }
}
