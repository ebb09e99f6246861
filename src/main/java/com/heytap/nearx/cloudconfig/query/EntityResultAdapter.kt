/*
 * Adapts query results to a method's declared return type. The factory marks an Observable return
 * as nested and keeps the raw type of the result type. adapt passes nested as query's sync flag,
 * together with the element type and this adapter itself. invoke returns the whole list for a List
 * return type, and otherwise the first element or null.
 */
package com.heytap.nearx.cloudconfig.query

import com.bytedance.embedapplog.r
import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.EntityAdapter
import com.heytap.nearx.cloudconfig.observable.Observable
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class EntityResultAdapter<T, R> private constructor(
    private val entityType: Type?,
    private val rawType: Type,
    private val nested: Boolean
) : EntityAdapter<T, R>, (Any?) -> Any? {

    @Suppress("UNCHECKED_CAST")
    override fun adapt(dataSource: EntityDataSource<T>): R {
        // nested is passed as sync, so an Observable return takes the registering, requerying
        // path.
        return dataSource.query(nested, getResponseType(), this as (List<T>?) -> R)
    }

    override fun getResponseType(): Type {
        // For a List, the element type comes from entityType's type argument. When nested,
        // entityType is the Observable type, so r.p is applied once more before r.f.
        return if (rawType == List::class.java) {
            val unwrapped = r.p(entityType as ParameterizedType)
            r.f(if (nested) r.p(unwrapped as ParameterizedType) else unwrapped)
        } else
            rawType
    }

    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?): Any? {
        val list = p1 as List<Any>?
        return if (rawType == List::class.java) {
            list
        } else {
            return list?.let {
                // For example, [a, b] gives a, while an empty or null list gives null.
                if (list.isEmpty()) null else list[0]
            }
        }
    }

    companion object {

        private val DEFAULT_ADAPTER: EntityAdapter.Factory =
            object : EntityAdapter.Factory {
                // An Observable return queries again on each update; its type argument is the result.
                override fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): EntityAdapter<*, *> {
                    val nested = r.f(returnType) == Observable::class.java
                    val resultType = if (nested) r.p(returnType as ParameterizedType) else returnType
                    return EntityResultAdapter<Any, Any>(returnType, r.f(resultType), nested)
                }
            }

        fun getDefaultAdapter(): EntityAdapter.Factory {
            return DEFAULT_ADAPTER
        }
    }
}
