package com.heytap.nearx.cloudconfig.observable

/**
 * Each invocation returns a new DefaultExecutor, typed as Any.
 */
class SourceFactory : ()-> Any {

    override fun invoke(): Any {
        return TaskExecutor.DefaultExecutor()
    }
}
