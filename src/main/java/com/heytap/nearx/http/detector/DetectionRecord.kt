/*
 * Collects probe results for one domain as key-value strings and hands the listener a copy when
 * finish is called; a later entry for a key overwrites an earlier one.
 */
package com.heytap.nearx.http.detector

import java.io.IOException

internal class DetectionRecord(private val domain: String, private val listener: DetectListener) {
    private val values = mutableMapOf<String, String>()
    fun recordException(e: IOException) {
        // A null message is stored as the text "null".
        values[NetworkDetector.NET_EXCEPTION] = e.message.toString()

    }

    fun recordEntry(key: String, value: String) {
        values[key] = value

    }

    fun finish() {
        listener.onDetected(domain, values.toMap())
    }
}
