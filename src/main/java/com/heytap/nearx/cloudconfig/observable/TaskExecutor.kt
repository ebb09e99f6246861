/*
 * Supplies executors. io() returns one lazily made DefaultExecutor, which hands all work to a
 * shared cached pool.
 */
package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Where an Observable's values are delivered.
 */
interface TaskExecutor {
    fun executor(): Executor

    /** Delivers on the shared background pool. */
    class DefaultExecutor : TaskExecutor {
        override fun executor(): Executor = Dispatcher
    }

    /** The shared background pool (daemon threads). */
    object Dispatcher : Executor by Executors.newCachedThreadPool({ Thread(it, "cloudconfig-io").apply { isDaemon = true } })

    companion object {
        // Built on first use through ExecutorFactory and cast, then shared by every io() call; the
        // cached pool creates threads as needed and reuses idle ones.
        private val IO: TaskExecutor by lazy { ExecutorFactory()() as TaskExecutor }

        @JvmStatic
        fun io(): TaskExecutor = IO
    }
}
