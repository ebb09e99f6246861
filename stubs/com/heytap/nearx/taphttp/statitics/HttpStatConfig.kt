// Stand-in for the outside HTTP SDK's statistics settings: on/off, sample ratio and the app's statistic caller.
package com.heytap.nearx.taphttp.statitics

import android.content.Context

class HttpStatConfig @JvmOverloads constructor(
    val enable: Boolean = false,
    val sampleRatio: Int = 100,
    val statisticCaller: StatisticCaller? = null
) {
    /** The app's statistics SDK: gets every event with the SDK's app code. */
    interface StatisticCaller {
        fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
    }
}
