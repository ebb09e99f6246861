// Stand-in for the outside statistics settings: on/off, the sample ratio (percent) and the app's recorder.
package com.heytap.nearx.taphttp.statitics

import android.content.Context

class HttpStatConfig @JvmOverloads constructor(
    val enable: Boolean = false,
    val sampleRatio: Int = 100,
    val statisticCaller: StatisticCallback? = null
) {
    interface StatisticCallback {
        fun recordCustomEvent(context: Context, appId: Int, categoryId: String, eventId: String, map: Map<String, String>)
    }
}
