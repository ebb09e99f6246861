/*
 * Declares three provider kinds a query can read from, differing in what they return: a row list,
 * a free-form result, or a single typed entity. All of them also hear config changes through
 * EntityProvider.
 */
package com.heytap.nearx.cloudconfig.query

import com.heytap.nearx.cloudconfig.api.EntityProvider
import com.heytap.nearx.cloudconfig.bean.EntityQueryParams

/** Gives the rows that match a query; the query converts each. */
interface EntityListProvider<T> : EntityProvider<T> {
    fun queryEntities(queryParams: EntityQueryParams): List<T>
}

/** Gives the result itself (one object or a list of them), used as it is. */
interface EntityObjectProvider<T> : EntityProvider<T> {
    fun queryEntity(queryParams: EntityQueryParams): Any?
}

/** Gives one entity, used as it is. */
interface EntitySingleProvider<T> : EntityProvider<T> {
    fun queryEntity(queryParams: EntityQueryParams): T?
}
