/*
 * A small push-based stream: each Observable has a source that runs once per subscription and a
 * list of subscribers that onNext and onError notify. map and subscribeOn build downstream
 * Observables. Their sources subscribe to this one and forward values, skipping nulls. Their
 * terminate hooks clear this one. Setting a scheduler wraps delivery in ObserveOnSource, which
 * hands each value to that scheduler's executor. Errors go downstream only to callbacks that are
 * also ErrorHandler instances.
 */
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.CopyOnWriteArrayList

class Observable<T> private constructor(private val source: OnSubscribe<T>, private val onTerminate: (() -> Unit)?) {

    /**
     * Set at most once through setScheduler, which throws on a second call; map and subscribeOn
     * copy it onto the Observable they create.
     */
    private var scheduler: TaskExecutor? = null
    /**
     * A copy-on-write list, so onNext and onError iterate over a snapshot even if subscribers are
     * added or cleared at the same time.
     */
    private val subscribers: MutableList<Subscriber<T>> = CopyOnWriteArrayList()

    fun subscribe(subscriber: (T) -> Unit, onError: ((Throwable) -> Unit)?): Subscription {
        return dispatchSubscribe(SubscriberAdapter<T>(subscriber, onError))
    }

    fun subscribeOn(scheduler: TaskExecutor): Observable<T> {
        val observable = ObservableHelper.create(SubscribeOnSource(scheduler)) {
            clear()
        }
        // Carries this Observable's scheduler over to the new one, if it has one.
        this.scheduler?.run {
            observable.setScheduler(this)
        }
        return observable
    }

    fun subscribeNext(subscriber: (T) -> Unit): Subscription {
        return dispatchSubscribe(SubscriberAdapter<T>(subscriber, null))
    }

    private inner class ObserveOnSource : OnSubscribe<T>{
        override fun subscribe(subscriber: (T) -> Unit) {
            this@Observable.subscribe({
                // scheduler is non-null here because setScheduler assigns it before it creates
                // this source.
                scheduler!!.executor().execute {
                    ObservableHelper.emit(subscriber, it)
                }
            }, {
                if (subscriber is ErrorHandler) {
                    subscriber.onError(it)
                }
            })

        }
    }

    private inner class SubscribeOnSource(private val scheduler: TaskExecutor) : OnSubscribe<T>{
        override fun subscribe(subscriber: (T) -> Unit) {
            this@Observable.subscribe({
                scheduler.executor().execute {

                    ObservableHelper.emit(subscriber, it)
                }
            }, {
                if (subscriber is ErrorHandler) {
                    subscriber.onError(it)
                }
            })

        }
    }

    /**
     * For Observables built by map or subscribeOn, the terminate hook clears the upstream
     * Observable too, so one clear spreads up the chain.
     */
    fun clear() {
        subscribers.clear()
        onTerminate?.invoke()
    }

    fun onError(e: Throwable) {
        subscribers.forEach {
            it.onError(e)
        }
    }

    fun onNext(result: T): Boolean {
        subscribers.forEach {
            ObservableHelper.emit(it, result)
        }
        // True if at least one subscriber was registered, even when a null value was skipped and
        // nothing was delivered.
        return subscribers.isNotEmpty()
    }

    private fun dispatchSubscribe(subscriber: Subscriber<T>): Subscription {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber)
        }
        // The source gets the new subscriber directly. An Exception thrown by the source goes to
        // onError, which notifies every registered subscriber, not just this one.
        try {
            source.subscribe(subscriber)
        } catch (e: Exception) {
            onError(e)
        }
        return object : Subscription {

        }
    }

    private fun setScheduler(scheduler: TaskExecutor): Observable<T> {
        return if (this.scheduler != null) {
            throw IllegalArgumentException("you already had set target scheduler for subscriber!!")
        } else {
            this.scheduler = scheduler
            ObservableHelper.create(ObserveOnSource()) {
                clear()
            }
        }
    }

    fun <R> map(transformer: (T) -> R): Observable<R> {
        return  ObservableHelper.create(object : OnSubscribe<R> {
            override fun subscribe(subscriber: (R) -> Unit) {
                this@Observable.subscribe({
                    val result = transformer(it)
                    if (result != null) {
                        ObservableHelper.emit(subscriber, result)
                    }
                }, {
                    if (subscriber is ErrorHandler) {
                        subscriber.onError(it)
                    }
                })
            }
        }) {
            clear()
        }.also {
            scheduler?.run {
                it.setScheduler(this)
            }
        }
    }

    object ObservableHelper {
        fun <T> emit(subscriber: ((T) -> Unit)?, o: T?) {
            if (o != null && subscriber != null) {
                subscriber(o)
            }
        }

        fun <T> create(onSubscribe: OnSubscribe<T>, onTerminate: (() -> Unit)?): Observable<T> {
            return Observable(onSubscribe, onTerminate)
        }
    }
}
