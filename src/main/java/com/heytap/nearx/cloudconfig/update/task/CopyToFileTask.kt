/*
 * Hands CopyToDatabaseTask.store a copy step for one plain file. store picks the temp and target
 * files, and overwrite = true lets a newer download replace a target that already exists.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.api.DownloadStatistics
import com.heytap.nearx.cloudconfig.update.ConfigStore
import java.io.File

/**
 * Moves a downloaded file config (type 2) to its place and saves its version.
 */
class CopyToFileTask(
    private val dirConfig: ConfigStore,
    private val configResult: ConfigResult,
    private val statistics: DownloadStatistics
) {
    fun execute() = CopyToDatabaseTask.store(dirConfig, configResult, statistics) { temp, target ->
        temp.copyTo(target, overwrite = true)
    }
}
