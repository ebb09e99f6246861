package com.heytap.nearx.http.detector.config

import com.heytap.nearx.cloudconfig.observable.Observable

/**
 * The detector's database config, read through the cloud config (`cloudConfig.create`).
 */
interface DetectorService {
    /** Every row as a named setting; emits again whenever the config updates. */
    fun load(): Observable<List<DetectorEntity>>

    /** The first row's sampling settings, or null while the config has no rows. */
    fun getConfig(): DetectorEntity?
}
