// Stand-in for the outside network statistics: sampled events handed to the app's recorder.
package com.heytap.nearx.taphttp.statitics

import android.content.SharedPreferences
import com.heytap.nearx.taphttp.core.HeyCenter
import kotlin.random.Random

class HttpStatHelper(
    private val heyCenter: HeyCenter,
    private val statConfig: HttpStatConfig,
    spConfig: SharedPreferences
) {
    fun reportDnsFail(path: String, host: String, region: String, adg: String, aug: String, errorMsg: String) {
        if (!statConfig.enable || Random.nextInt(100) >= statConfig.sampleRatio) return
        statConfig.statisticCaller?.recordCustomEvent(
            heyCenter.getContext(), APP_CODE, CATEGORY, "dns_fail",
            mapOf("path" to path, "host" to host, "region" to region, "adg" to adg, "aug" to aug, "error" to errorMsg)
        )
    }

    companion object {
        const val APP_CODE = 20246
        const val CATEGORY = "10000"
    }
}
