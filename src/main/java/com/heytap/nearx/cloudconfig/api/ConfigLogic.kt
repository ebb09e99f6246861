/*
 * Adds an error hook and a statistics factory to StatisticHandler; with the defaults, an
 * implementer must write only onUnexpectedException.
 */
package com.heytap.nearx.cloudconfig.api

import android.content.Context
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem

/**
 * Hears unexpected errors of the update path; the CloudConfig also records its events and gives
 * each download its statistics.
 */
interface ConfigLogic : StatisticHandler {
    fun onUnexpectedException(msg: String, throwable: Throwable)

    /**
     * The default makes a fresh DownloadStatistics per item, so each download keeps its own step,
     * error and start time.
     */
    fun createDownloadStatistics(configItem: UpdateConfigItem): DownloadStatistics = DownloadStatistics(configItem)

    override fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {}
}
