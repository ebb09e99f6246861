/*
 * Serves as the lazy source for TaskExecutor.io(), which casts its result.
 */
package com.heytap.nearx.cloudconfig.observable

/**
 * Each invocation returns a new DefaultExecutor, typed as Any.
 */
class ExecutorFactory : ()-> Any {

    override fun invoke(): Any {
        return TaskExecutor.DefaultExecutor()
    }
}
