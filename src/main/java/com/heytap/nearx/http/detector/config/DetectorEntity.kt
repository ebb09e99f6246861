/*
 * Each property carries a DataColumn index from 1 to 5 that ties it to one column of a config row.
 * Until a row is read, the values are empty strings and zeros.
 */
package com.heytap.nearx.http.detector.config

import com.heytap.nearx.cloudconfig.annotations.DataColumn

/**
 * A row of the detector's config: a named setting (timeoutMs, intervalMs or retryCount) and the
 * sampling settings (ratio out of 100000, update period in ms, records a day).
 */
class DetectorEntity {
    @DataColumn(index = 1)
    var name: String = ""
    @DataColumn(index = 2)
    var value: String = ""
    @DataColumn(index = 3)
    var sampleRatio: Int = 0
    @DataColumn(index = 4)
    var updatePeriod: Int = 0
    @DataColumn(index = 5)
    var maxRecordsNum: Int = 0
}
