/*
 * Forwards CloudConfig statistic events to the statisticCaller in HttpStatConfig, tagging each
 * event with HttpStatHelper.APP_CODE.
 */
package com.heytap.okhttp.extension

import android.content.Context
import com.heytap.nearx.cloudconfig.api.StatisticHandler
import com.heytap.nearx.taphttp.statitics.HttpStatConfig
import com.heytap.nearx.taphttp.statitics.HttpStatHelper

internal class StatisticEventRecorder(
    private val statConfig: HttpStatConfig
) : StatisticHandler {
    override fun recordCustomEvent(
        context: Context,
        categoryId: String,
        eventId: String,
        map: Map<String, String>
    ) {
        // With no statisticCaller configured the event is dropped; otherwise the context,
        // category, event id and map are passed as received.
        statConfig.statisticCaller?.recordCustomEvent(
            context,
            HttpStatHelper.APP_CODE,
            categoryId,
            eventId,
            map
        )
    }
}
