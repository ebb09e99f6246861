/*
 * The adapter receives the query's rows, possibly null, and its result is returned.
 */
package com.heytap.nearx.cloudconfig.query

import java.lang.reflect.Type

/**
 * A query a service method adapts: run now ([sync] false) or as an Observable that queries again
 * on each update.
 */
interface EntityDataSource<T> {
    fun <R> query(sync: Boolean, entityType: Type, adapter: (List<T>?) -> R): R
}
