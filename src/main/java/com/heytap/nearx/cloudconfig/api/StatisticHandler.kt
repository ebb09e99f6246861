/*
 * Records one custom event with a category, id and string map.
 */
package com.heytap.nearx.cloudconfig.api

import android.content.Context

interface StatisticHandler {
    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)
}
