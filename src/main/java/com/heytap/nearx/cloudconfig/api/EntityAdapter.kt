/*
 * Adapts an EntityDataSource's query into a service method's return value, and a factory picks an
 * adapter for each return type.
 */
package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.query.EntityDataSource
import java.lang.reflect.Type

/**
 * Turns a query into a service method's return value.
 */
interface EntityAdapter<T, R> {
    fun adapt(dataSource: EntityDataSource<T>): R

    fun getResponseType(): Type

    interface Factory {
        /**
         * The default returns null, meaning this factory offers no adapter for the type.
         */
        fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): EntityAdapter<*, *>? = null
    }
}
