/*
 * Supplies the DetectorService interface, created from the manager's cloudConfig on each
 * invocation, as a no-argument function.
 */
package com.heytap.nearx.http.detector

import com.heytap.nearx.http.detector.config.DetectorService

internal class ConfigLookup(private val detectManager: DetectorManager) : () -> DetectorService {
    override fun invoke(): DetectorService = detectManager.cloudConfig.create(DetectorService::class.java)
}
