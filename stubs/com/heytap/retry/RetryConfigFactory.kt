// Stand-in for the outside retry settings factory: one RetryConfig per product.
package com.heytap.retry

import java.util.concurrent.ConcurrentHashMap

object RetryConfigFactory {
    private val configs = ConcurrentHashMap<String, RetryConfig>()

    @JvmStatic
    fun create(productId: String): RetryConfig = configs.getOrPut(productId) { RetryConfig(productId) }
}
