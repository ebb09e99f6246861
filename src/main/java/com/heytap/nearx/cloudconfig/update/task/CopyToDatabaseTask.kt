/*
 * execute supplies an overwriting copy to store, which places the file, records the version and
 * readiness in ConfigStore, and marks the statistics stored.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.api.DownloadStatistics
import com.heytap.nearx.cloudconfig.update.ConfigStore
import java.io.File

/**
 * Moves a downloaded database config (type 1) into the app's database folder and saves its
 * version.
 */
class CopyToDatabaseTask(
    private val dirConfig: ConfigStore,
    private val configResult: ConfigResult,
    private val statistics: DownloadStatistics
) {
    fun execute() = store(dirConfig, configResult, statistics) { temp, target ->
        temp.copyTo(target, overwrite = true)
    }

    internal companion object {
        /** Puts the temp file where buildConfigPath says (through [copy]), then saves the version. */
        fun store(dirConfig: ConfigStore, result: ConfigResult, statistics: DownloadStatistics, copy: (File, File) -> Unit): String {
            // Throws if the result has no config data, before any file is touched.
            val data = result.configData()!!
            val temp = File(result.configPath())
            val target = File(dirConfig.buildConfigPath(data.configId, data.configVersion, data.configType))
            target.parentFile?.mkdirs()
            // The temp file is deleted whether or not the copy succeeds. A failed copy throws
            // before the version save, so the stored version and ready mark stay unchanged.
            try {
                copy(temp, target)
            } finally {
                temp.delete()
            }
            dirConfig.saveConfigVersion(data.configId, data.configVersion)
            dirConfig.markConfigReady(data.configId, data.configType)
            // Step 3 plus stored makes isSuccess true, unless an error was reported earlier.
            statistics.onStep(3)
            statistics.onStored()
            return target.path
        }
    }
}
