/*
 * Builds one parameter handler per service method parameter from the parameter's declared type.
 */
package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Method

/**
 * A service method's config and one handler per parameter: a Map argument is matched exactly
 * against the entity's fields, any other argument is the default value.
 */
class MethodParams(val configId: String, val paramHandlers: List<ParamHandler?>?) {

    fun interface ParamHandler {
        fun handle(params: EntityQueryParams, arg: Any?)
    }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun of(configId: String, method: Method) = MethodParams(configId, method.parameterTypes.map {
            // Any Map subtype counts. A null Map argument adds nothing, and each value is stored
            // as its toString, so a null value becomes the text null. For the other parameters,
            // the last handler to run sets defaultValue.
            if (Map::class.java.isAssignableFrom(it)) ParamHandler { params, arg ->
                (arg as Map<String, Any?>?)?.forEach { (key, value) -> params.queryMap[key] = value.toString() }
            } else ParamHandler { params, arg -> params.defaultValue = arg }
        })
    }
}
