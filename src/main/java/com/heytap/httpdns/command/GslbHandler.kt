/*
 * Reads the GSLB commands sent back for a host, keeps per-host state in the shared preferences,
 * and runs refresh and unit-set changes on the IO executor.
 */
package com.heytap.httpdns.command

import android.net.Uri
import com.heytap.httpdns.HttpDnsManager

/**
 * Acts on a TAP-GSLB response header, "<version>;<command>;<command>...". Commands: "refresh"
 * (fetch the host again), "white_list" (load the white list again), "force_local" / "http_dns"
 * (resolve the host by local DNS, or by HTTP DNS again), "set:<unit set>:<valid until ms>[:<type>]".
 * A version not newer than the host's last one is ignored; the last one goes back as TAP-GSLB-KEY.
 */
class GslbHandler(private val manager: HttpDnsManager) {
    private val sp
        get() = manager.deviceResource.spConfig

    fun handleCommand(uri: Uri, gslb: String) {
        val host = uri.host ?: return
        val parts = gslb.split(';').map { it.trim() }
        // An empty or non-numeric version drops the whole header.
        val version = parts[0].toLongOrNull() ?: return
        // Example: with 6 stored, header "7;refresh;set:u1:0" saves 7, queues a refresh and sets
        // u1 with no time limit. The same header again is ignored, as 7 <= 7.
        if (version <= sp.getLong("gslb_version_$host", -1L)) return
        // Saving before the commands run means a replayed header is skipped even if a command
        // failed.
        sp.edit().putLong("gslb_version_$host", version).apply()
        val io = manager.deviceResource.ioExecutor
        parts.drop(1).map { it.split(':') }.forEach { args ->
            when (args[0]) {
                "refresh" -> io.execute { manager.refreshHost(host) }
                "white_list" -> manager.resetWhiteList()
                "force_local" -> sp.edit().putBoolean("gslb_force_local_dns_$host", true).apply()
                "http_dns" -> sp.edit().remove("gslb_force_local_dns_$host").apply()
                "set" -> if (args.size >= 3) io.execute {
                    // A set with fewer than two fields after "set" is dropped. An unparsable time
                    // becomes 0, which DomainUnitCache treats as no limit.
                    manager.updateDnUnit(host, args[1], args[2].toLongOrNull() ?: 0L, args.getOrElse(3) { "" })
                }
            }
        }
    }

    /**
     * Sends nothing until some version has been stored for the host.
     */
    fun commandHeaders(host: String): Map<String, String> {
        val version = sp.getLong("gslb_version_$host", -1L)
        return if (version < 0) emptyMap() else mapOf("TAP-GSLB-KEY" to version.toString())
    }
}
