/*
 * Copies the record limit, update period and sample ratio of a received DetectorEntity onto the
 * DetectorManager, overwriting its current values.
 */
package com.heytap.nearx.http.detector

import com.heytap.nearx.http.detector.config.DetectorEntity

internal class ConfigUpdater (private val detectManager: DetectorManager) : (DetectorEntity) -> Unit {

    override fun invoke(config: DetectorEntity) {
        detectManager.maxRecordsNum = config.maxRecordsNum
        detectManager.updatePeriod = config.updatePeriod
        detectManager.sampleRatio = config.sampleRatio
    }
}
