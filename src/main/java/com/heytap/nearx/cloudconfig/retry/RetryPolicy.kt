/*
 * Implementations receive a reason string each time an update check fails.
 */
package com.heytap.nearx.cloudconfig.retry

/**
 * Told of each failed update check (the failure time).
 */
interface RetryPolicy {
    fun recordFailure(reason: String)
}
