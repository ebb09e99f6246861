/*
 * Gives CopyToDatabaseTask.store an unpack step. The temp file is read as a zip stream, and each
 * entry is written under the target folder in stream order. generateSequence stops at the first
 * null from nextEntry.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.nearx.cloudconfig.api.DownloadStatistics
import com.heytap.nearx.cloudconfig.update.ConfigStore
import java.io.File
import java.util.zip.ZipInputStream

/**
 * Unpacks a downloaded zip config (type 3) into its folder and saves its version.
 */
class CopyToZipTask(
    private val dirConfig: ConfigStore,
    private val configResult: ConfigResult,
    private val statistics: DownloadStatistics
) {
    fun execute() = CopyToDatabaseTask.store(dirConfig, configResult, statistics) { temp, target ->
        ZipInputStream(temp.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val file = File(target, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    // A file entry can come before any directory entry for its folder, so its
                    // parent folders are created first.
                    file.parentFile?.mkdirs()
                    // zip.copyTo stops at the end of the current entry, because the stream reports
                    // end of data there.
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
    }
}
