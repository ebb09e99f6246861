/*
 * Maps a query value to its stored column form, keeping its type.
 */
package com.heytap.nearx.cloudconfig.api

/**
 * Turns a query's keys into the stored form.
 */
interface ValueMapper<T> {
    fun mapByColumnIndex(value: T): T
}
