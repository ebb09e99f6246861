/*
 * Gathers one query's match maps and fallback value, which the method's parameter handlers fill
 * before the query runs.
 */
package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type

/**
 * One query's parameters: values to match exactly (queryMap), values to match in part (extraMap),
 * and the value given when nothing matches.
 */
class EntityQueryParams(val entityType: Type) {
    val queryMap: MutableMap<String, String> = mutableMapOf()
    val extraMap: MutableMap<String, String> = mutableMapOf()
    var defaultValue: Any? = null
}
