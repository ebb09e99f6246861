/*
 * Callback for the detector: each call reports one domain together with the string values
 * collected for it.
 */
package com.heytap.nearx.http.detector

/**
 * Told when a background detection ends, with every value it collected (keys as requested, plus
 * TIME_TOTAL or NET_EXCEPTION).
 */
interface DetectListener {
    fun onDetected(domain: String, result: Map<String, String>)
}
