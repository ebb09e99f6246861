package com.heytap.nearx.http.detector

import com.heytap.nearx.http.detector.config.DetectorEntity

internal class ConfigUpdater (private val detectManager: DetectorManager) : (DetectorEntity) -> Unit {

    override fun invoke(config: DetectorEntity) {
        detectManager.intervalMs = config.maxRecordsNum
        detectManager.timeoutMs = config.updatePeriod
        detectManager.retryCount = config.sampleRatio
    }
}
