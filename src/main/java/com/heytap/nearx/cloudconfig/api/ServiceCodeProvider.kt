/*
 * Resolves a service interface to its config id and type pair.
 */
package com.heytap.nearx.cloudconfig.api

/**
 * Gives a service's config id and type (-1 when the type is not known).
 */
interface ServiceCodeProvider {
    fun configInfo(service: Class<*>): Pair<String, Int>
}
