/*
 * Fetches one config item's file over HTTP and writes the body to a temp file under the config's
 * path. It then computes the HMAC of those same bytes and compares it with the item's sign. The
 * ConfigResult carries the outcome, the id, type and version (a missing one becomes 0), and the
 * temp path. When the check fails, that path names a file that has been deleted.
 */
package com.heytap.nearx.cloudconfig.update.task

import com.heytap.net.api.Request
import com.heytap.net.api.HttpClient
import com.heytap.nearx.cloudconfig.api.DownloadStatistics
import com.heytap.nearx.cloudconfig.bean.ConfigData
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.update.ConfigStore
import java.io.File
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Downloads a config's file to a temp file and checks it: the item's sign must be the file's
 * HMAC-SHA256 (lower-case hex) under [signatureKey]. A failed check is recorded in the statistics.
 */
class NetSourceDownloadTask(
    private val dirConfig: ConfigStore,
    private val httpClient: HttpClient,
    private val statistics: DownloadStatistics,
    private val configItem: UpdateConfigItem,
    private val signatureKey: String
) {
    fun execute(): ConfigResult {
        // config_code and url must be set: a null one throws before any request is made.
        val configId = configItem.config_code!!
        val version = configItem.version ?: 0
        val response = httpClient.execute(Request(configItem.url!!))
        val bytes = response.body
        // A failed status or an absent body throws instead of returning a result, so callers see
        // download errors as exceptions, not as valid = false.
        if (!response.isSuccessful || bytes == null) {
            throw IllegalStateException("download of $configId failed with code ${response.code}")
        }
        val tempFile = File(dirConfig.buildConfigPath(configId, version, 0, "download"))
        tempFile.writeBytes(bytes)
        statistics.onStep(1)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(signatureKey.toByteArray(), "HmacSHA256")) }
        // Each byte becomes two lower-case hex digits, and a negative byte is formatted unsigned:
        // -1 gives "ff" and 10 gives "0a". The 32-byte MAC therefore yields 64 characters.
        val sign = mac.doFinal(bytes).joinToString("") { "%02x".format(it) }
        // A null sign never equals the computed string, so it counts as a mismatch.
        val valid = sign == configItem.sign
        if (valid) {
            statistics.onStep(2)
        } else {
            // Deleting on mismatch means no unverified content is left at the config path.
            tempFile.delete()
            statistics.onException(SecurityException("signature of $configId does not match"))
        }
        return ConfigResult(valid, ConfigData(configId, configItem.type ?: 0, version), tempFile.path)
    }
}
