/*
 * Wraps a Kotlin lambda as a Runnable so executors can run it, discarding its result.
 */
package com.heytap.httpdns

internal class AsyncTaskRunnable(private val task: () -> Any?) : Runnable {

    override fun run() {
        task.invoke()
    }
}
