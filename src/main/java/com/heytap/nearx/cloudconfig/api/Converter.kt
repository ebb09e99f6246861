/*
 * Converts a CoreEntity row into a service method's return type, and factories choose a converter
 * for each type.
 */
package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Type

/**
 * Turns a stored entity into what a service method returns.
 */
interface Converter<F, T> {
    fun fromEntity(value: F): T

    abstract class Factory {
        /**
         * Returning null, the default, means this factory does not handle the type.
         */
        open fun <T> create(type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): Converter<CoreEntity, T>? = null
    }
}
