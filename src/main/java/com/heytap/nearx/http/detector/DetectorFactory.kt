/*
 * Builds NetworkDetector instances wired to the manager's context and thread pool, with
 * PeriodicCheck as the gate that each run consults before probing.
 */
package com.heytap.nearx.http.detector

import android.os.SystemClock

internal class DetectorFactory(private val detectManager: DetectorManager) : () -> NetworkDetector {

    override fun invoke(): NetworkDetector = NetworkDetector(detectManager.appContext, detectManager.threadPool, PeriodicCheck(this))

    class PeriodicCheck(val detectorFactory: DetectorFactory) : () -> Boolean {
        override fun invoke(): Boolean {
            val detectManager = detectorFactory.detectManager
            if (detectManager.localOnly) {
                val config = detectManager.service.getConfig()
                // A ratio of zero is treated as no usable config, and the current settings are
                // kept.
                if (config != null && config.sampleRatio != 0) {
                    detectManager.sampleRatio = config.sampleRatio
                    detectManager.updatePeriod = config.updatePeriod
                    detectManager.maxRecordsNum = config.maxRecordsNum
                }
                // Uptime is in milliseconds: with startUptime 1000 and updatePeriod 60000, a check
                // at 70000 gives 69000 > 60000, so an update is requested and the clock restarts.
                if (SystemClock.uptimeMillis() - detectManager.startUptime > detectManager.updatePeriod) {
                    detectManager.cloudConfig.checkUpdate()
                    detectManager.startUptime = SystemClock.uptimeMillis()
                }
            }
            return detectManager.shouldSample(detectManager.sampleRatio, detectManager.maxRecordsNum)
        }
    }
}
